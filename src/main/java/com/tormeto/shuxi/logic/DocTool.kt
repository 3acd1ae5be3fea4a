/*
 * An immutable bundle of strings, an extension list, and minFiles and maxFiles counts; a data
 * class compares all its fields.
 */
package com.tormeto.shuxi.logic

/**
 * pdfWordMode defaults to null, so callers may leave it out, and copy() can derive variants.
 */
data class DocTool(
    val id: String,
    val group: String,
    val title: String,
    val hint: String,
    val exts: List<String>,
    val reject: String,
    val countMessage: String,
    val limitMessage: String,
    val minFiles: Int,
    val maxFiles: Int,
    val pick: String,
    val submit: String,
    val extra: String,
    val pdfWordMode: String? = null,
)
