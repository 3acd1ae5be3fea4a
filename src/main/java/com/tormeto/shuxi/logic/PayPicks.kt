package com.tormeto.shuxi.logic

/** 支付弹窗的选择：商品 id 与支付渠道 id */
data class PayPicks(
    val parserProductId: String = "",
    val usageProductId: String = "",
    val aiProductId: String = "",
    val parserChannelId: String = "",
    val aiChannelId: String = ""
)
