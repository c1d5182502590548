package com.belrozo.ganhuo.api

/** 单条盘点状态 */
data class CountItem(
    val productId: Int,
    val productCode: String,
    val productName: String,
    val counted: Boolean,
    val countDisplay: String,
    val countedAt: String
)
