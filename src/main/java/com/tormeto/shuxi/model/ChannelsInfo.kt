package com.tormeto.shuxi.model

/** 渠道列表（callable: 当前可调用；all: 全渠道） */
data class ChannelsInfo(
    val callable: List<ChannelItem>,
    val all: List<ChannelItem>,
)
