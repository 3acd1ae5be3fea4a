/*
 * Holds one payment order's details, all kept as strings.
 */
package com.tormeto.shuxi.model

/**
 * Each field defaults to an empty string.
 */
data class PayOrder(
    val outTradeNo: String = "",
    val payChannelLabel: String = "",
    val productTitle: String = "",
    val priceYuan: String = "",
    val status: String = "",
    val payMode: String = "",
    val payUrl: String = "",
    val qrImage: String = "",
    val remark: String = "",
    val expireAt: String = ""
)
