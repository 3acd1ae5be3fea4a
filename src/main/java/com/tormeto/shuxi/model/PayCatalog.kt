/*
 * Groups one billing type with its payment channels and products.
 */
package com.tormeto.shuxi.model

data class PayCatalog(
    val billingType: String = "",
    val channels: List<PayChannel> = emptyList(),
    val products: List<PayProduct> = emptyList(),
)
