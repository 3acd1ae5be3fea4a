/*
 * Describes one video quality option and its video entries; every field defaults to empty.
 */
package com.tormeto.shuxi.model

data class VideoQuality(
    val name: String = "",
    val label: String = "",
    val definition: String = "",
    val url: String = "",
    val videos: List<String> = emptyList()
)
