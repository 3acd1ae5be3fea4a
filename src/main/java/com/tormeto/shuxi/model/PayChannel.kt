/*
 * Describes one payment channel; mode and reason default to empty.
 */
package com.tormeto.shuxi.model

data class PayChannel(
    val channel: String,
    val name: String,
    val enabled: Boolean,
    val mode: String = "",
    val reason: String = "",
)
