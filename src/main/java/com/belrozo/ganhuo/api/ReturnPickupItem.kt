/*
 * One return pickup line; only lineId is required, the rest default.
 */
package com.belrozo.ganhuo.api

data class ReturnPickupItem(
    val lineId: Int,
    val productId: Int = 0,
    val productCode: String = "",
    val productName: String = "",
    val qtyDisplay: String = "",
    val amount: Double = 0.0,
)
