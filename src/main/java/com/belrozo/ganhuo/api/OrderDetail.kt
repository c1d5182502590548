/*
 * Holds one order's detail and derives two display values from its fields: the lines for a return
 * pickup, and a customer label. Both are pure reads, so call order does not matter.
 */
package com.belrozo.ganhuo.api

data class OrderDetail(
    val id: Int,
    val orderNo: String,
    val customerCode: String = "",
    val customerName: String,
    val customerPhone: String,
    val customerAddress: String,
    val customerLat: Double?,
    val customerLng: Double?,
    val routeName: String,
    val pickStatus: String,
    val deliveryStatus: String,
    val deliveryPhotoUrls: List<String> = emptyList(),
    val markGroups: List<MarkGroup> = emptyList(),
    val returnPickupStatus: String = "none",
    val returnPickupNote: String = "",
    val returnPickupItems: List<ReturnPickupItem> = emptyList(),
    val lines: List<OrderLine>,
) {
    /** 退货/回收明细：优先取订单中对应的行，否则由回收项生成 */
    fun pickupLines(): List<OrderLine> {
        // With no pickup items the result is empty, even when the order has lines.
        if (returnPickupItems.isEmpty()) return emptyList()
        val ids = returnPickupItems.map { it.lineId }.toSet()
        val fromOrder = lines.filter { it.id in ids }
        if (fromOrder.isNotEmpty()) return fromOrder
        // Generated lines have every flag false and blank image and units; a blank quantity shows
        // as a dash.
        return returnPickupItems.map { item ->
            OrderLine(
                id = item.lineId,
                productId = item.productId,
                productCode = item.productCode,
                productName = item.productName,
                productImage = "",
                unitNo = "",
                qtyDisplay = item.qtyDisplay.ifBlank { "—" },
                largeUnit = "",
                smallUnit = "",
                pickConfirmed = false,
                shortage = false,
                needCount = false,
                counted = false,
                loadConfirmed = false,
                unloadConfirmed = false,
            )
        }
    }

    fun customerLabel(): String {
        val code = customerCode.trim()
        val name = customerName.trim()
        // Whitespace-only parts count as empty after trimming.
        return when {
            code.isNotEmpty() && name.isNotEmpty() -> "$code · $name"
            code.isNotEmpty() -> code
            name.isNotEmpty() -> name
            else -> "客户"
        }
    }
}
