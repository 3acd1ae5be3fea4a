/*
 * Holds the outcome of one parse as an immutable value: pagination state, media lists with titles,
 * covers and sizes, task progress counters and an error string.
 */
package com.tormeto.shuxi.model

/**
 * Every property defaults to false, 0, an empty string or an empty list, so callers name only the
 * fields that apply and never see nulls.
 */
data class ParseResult(
    val requiresChoice: Boolean = false,
    val pageCount: Int = 0,
    val currentPage: Int = 0,
    val hasMore: Boolean = false,
    val nextCursor: String = "",
    val title: String = "",
    val contentType: String = "",
    val url: String = "",
    val image: String = "",
    val images: List<String> = emptyList(),
    val videos: List<String> = emptyList(),
    val itemTitles: List<String> = emptyList(),
    val itemCovers: List<String> = emptyList(),
    val texts: List<String> = emptyList(),
    val videoQualities: List<VideoQuality> = emptyList(),
    val videoSizes: List<Long> = emptyList(),
    val playToken: String = "",
    val foreignDownload: Boolean = false,
    val status: String = "",
    val taskId: String = "",
    val completed: Int = 0,
    val total: Int = 0,
    val error: String = "",
)
