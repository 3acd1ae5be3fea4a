/*
 * Immutable state of a paged history screen, plus an optional active ParseResult and its quality
 * index.
 */
package com.tormeto.shuxi.ui

import com.tormeto.shuxi.model.ParseResult

/**
 * Defaults describe one empty page, with platform "all" and nothing loading.
 */
data class HistoryUi(
    val rows: List<HistoryRow> = emptyList(),
    val page: Int = 1,
    val lastPage: Int = 1,
    val total: Int = 0,
    val platform: String = "all",
    val loading: Boolean = false,
    val error: String = "",
    val info: String = "",
    val active: ParseResult? = null,
    val qualityIndex: Int = 0,
    val selected: Map<String, Boolean> = emptyMap(),
)
