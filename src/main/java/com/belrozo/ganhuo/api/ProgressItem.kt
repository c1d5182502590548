/*
 * Holds one order's progress as status strings, stage counts and done flags; only customerCode has
 * a default, so all other fields must be given.
 */
package com.belrozo.ganhuo.api

data class ProgressItem(
    val id: Int,
    val orderNo: String,
    val customerCode: String = "",
    val customerName: String,
    val routeName: String,
    val pickStatus: String,
    val deliveryStatus: String,
    val lineCount: Int,
    val pickCount: Int,
    val shortageCount: Int,
    val loadCount: Int,
    val unloadCount: Int,
    val shipLineCount: Int,
    val pickDone: Boolean,
    val loadDone: Boolean,
    val unloadDone: Boolean,
    val paperSigned: Boolean,
)
