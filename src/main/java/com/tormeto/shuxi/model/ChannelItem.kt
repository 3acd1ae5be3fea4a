package com.tormeto.shuxi.model

/** 渠道状态项。 */
data class ChannelItem(
    val channelKey: String,
    val name: String,
    val category: String,
    val enabled: Boolean,
    val callable: Boolean,
)
