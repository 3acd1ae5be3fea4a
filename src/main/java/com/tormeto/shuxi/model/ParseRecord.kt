/*
 * Holds one parse result as an immutable value; every field except id defaults to empty, so an id
 * alone builds a record.
 */
package com.tormeto.shuxi.model

/**
 * Generated equality spans all twelve fields, not just id.
 */
data class ParseRecord(
    val id: Long,
    val url: String = "",
    val noWaterMarkUrl: String = "",
    val imageUrl: String = "",
    val title: String = "",
    val contentType: String = "",
    val galleryImages: List<String> = emptyList(),  // 图集图片URL列表
    val galleryVideos: List<String> = emptyList(),  // 图集视频URL列表
    val mediaUrl: String = "",
    val host: String = "",
    val createdAt: String = "",
    val updatedAt: String = ""
)
