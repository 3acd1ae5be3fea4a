/*
 * Describes one audio item by kind, label and URL, each defaulting to an empty string.
 */
package com.tormeto.shuxi.model

data class AudioResult(
    val kind: String = "",
    val label: String = "",
    val url: String = "",
)
