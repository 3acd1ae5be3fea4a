/*
 * Describes one product for sale; only productId has no default.
 */
package com.tormeto.shuxi.model

data class PayProduct(
    val productId: String,
    val title: String = "",
    val desc: String = "",
    val billingType: String = "",
    val quotaAmount: Int = 0,
    val priceYuan: String = ""
)
