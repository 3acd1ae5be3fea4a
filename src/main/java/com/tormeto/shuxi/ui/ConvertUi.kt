package com.tormeto.shuxi.ui

import com.tormeto.shuxi.model.ConversionRecord

/** 转文件工作台的界面状态，含转换表单、进度提示与转换历史。 */
data class ConvertUi(
    val section: String = "cloud",
    val page: String = "",
    val files: List<LocalDoc> = emptyList(),
    val wenkuUrl: String = "",
    val wenkuFormat: String = "word",
    val pages: String = "",
    val separate: Boolean = false,
    val ratio: String = "high",
    val textOutput: String = "docx",
    val wmMode: String = "image",
    val wmText: String = "",
    val mark: LocalDoc? = null,
    val alpha: Int = 100,
    val loading: Boolean = false,
    val info: String = "",
    val error: String = "",
    // 转换历史分页状态
    val historyRows: List<ConversionRecord> = emptyList(),
    val historyPage: Int = 1,
    val historyLast: Int = 1,
    val historyTotal: Int = 0,
    val historyLoading: Boolean = false,
    val historyInfo: String = "",
    val historyError: String = "",
    val savingId: Long? = null,
    val savedUri: String = "",
    val savedMime: String = "",
)
