package com.belrozo.ganhuo.api

/** 单个标记分组 */
data class MarkGroup(
    val markKey: String,
    val lineCount: Int,
    val photoUrl: String,
    val done: Boolean
)
