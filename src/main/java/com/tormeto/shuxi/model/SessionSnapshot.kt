/*
 * Pairs a masked token with optional quota and channel info.
 */
package com.tormeto.shuxi.model

data class SessionSnapshot(
    val maskedToken: String,
    val quota: QuotaInfo?,
    val channels: ChannelsInfo?,
    val warning: String = ""
)
