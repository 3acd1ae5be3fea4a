package com.tormeto.shuxi.model

/** 渠道分组 */
data class ChannelGroup(
    val key: String,
    val label: String,
    val items: List<ChannelItem>,
)
