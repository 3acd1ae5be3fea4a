/*
 * Holds one media entry; cover defaults to empty and size to null.
 */
package com.tormeto.shuxi.model

data class MediaItem(
    val id: String,
    val kind: String,
    val url: String,
    val title: String,
    val cover: String = "",
    val size: Long? = null,
)
