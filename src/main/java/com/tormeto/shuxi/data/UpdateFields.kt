/*
 * Immutable record of an update's version name, version codes, notes and URL.
 */
package com.tormeto.shuxi.data

data class UpdateFields(
    val version: String,
    val versionCode: Long,
    val minVersionCode: Long,
    val notes: String,
    val url: String,
)
