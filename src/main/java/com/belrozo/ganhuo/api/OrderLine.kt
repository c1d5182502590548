/*
 * Holds one product line of an order: product details, display quantity, units and separate
 * Boolean flags for picking, shortage, counting, loading and unloading.
 */
package com.belrozo.ganhuo.api

/**
 * Implements java.io.Serializable, so any added field must also be serializable.
 */
data class OrderLine(
    val id: Int,
    val productId: Int,
    val productCode: String,
    val productName: String,
    val productImage: String,
    val unitNo: String,
    val qtyDisplay: String,
    val largeUnit: String,
    val smallUnit: String,
    val pickConfirmed: Boolean,
    val shortage: Boolean,
    val needCount: Boolean,
    val counted: Boolean,
    val loadConfirmed: Boolean,
    val unloadConfirmed: Boolean,
    val markCode: String = ""
) : java.io.Serializable
