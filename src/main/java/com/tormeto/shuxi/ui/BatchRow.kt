/*
 * One batch entry: a URL with its status, title, error, count and optional parse result.
 */
package com.tormeto.shuxi.ui

import com.tormeto.shuxi.model.ParseResult

data class BatchRow(
    val url: String,
    val status: String = "pending",
    val title: String = "",
    val error: String = "",
    val count: Int = 0,
    val result: ParseResult? = null,
)
