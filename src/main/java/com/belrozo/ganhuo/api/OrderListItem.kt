/*
 * Summarises one order for a list, with customerLabel picking a display name.
 */
package com.belrozo.ganhuo.api

data class OrderListItem(
    val id: Int,
    val orderNo: String,
    val customerCode: String = "",
    val customerName: String,
    val routeName: String,
    val routeSeq: Int,
    val statusText: String,
    val customerPhone: String = "",
    val customerAddress: String = ""
) {
    /**
     * Trims both parts first, so blank values count as missing; code " A1 " with empty name gives
     * "A1", and both blank gives the fixed fallback.
     */
    fun customerLabel(): String {
        val code = customerCode.trim()
        val name = customerName.trim()
        return when {
            code.isNotEmpty() && name.isNotEmpty() -> "$code · $name"
            code.isNotEmpty() -> code
            name.isNotEmpty() -> name
            else -> "客户"
        }
    }
}
