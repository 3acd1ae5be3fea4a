package com.tormeto.shuxi.ui

import com.tormeto.shuxi.model.ParseResult

/** 解析页状态（输入、进度、结果、清晰度、批量结果）。 */
data class ParseUi(
    val input: String = "",
    val loading: Boolean = false,
    val error: String = "",
    val info: String = "",
    val progress: String = "",
    val result: ParseResult? = null,
    val qualityIndex: Int = 0,
    // 已勾选的项，true=选中
    val selected: Map<String, Boolean> = emptyMap(),
    val batch: List<BatchRow> = emptyList()
)
