/*
 * Result of offerFromManifest: url stays empty unless available is true.
 */
package com.tormeto.shuxi.logic

data class UpdateOffer(
    val version: String,
    val versionCode: Long,
    val notes: String,
    val url: String,
    val available: Boolean,
    val required: Boolean,
    val problem: String
)
