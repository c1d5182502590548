package com.belrozo.ganhuo.api

/** 盘点状态结果 */
data class CountStatusResult(
    val counted: Int,
    val uncounted: Int,
    val items: List<CountItem>
)
