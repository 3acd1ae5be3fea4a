/*
 * Pairs a byte array with page and pages values, both defaulting to one.
 */
package com.tormeto.shuxi.model

data class DocPreview(
    val page: Int = 1,
    val pages: Int = 1,
    val bytes: ByteArray = ByteArray(0),
)
