package com.tormeto.shuxi.ui

import com.tormeto.shuxi.logic.BrushPoint
import com.tormeto.shuxi.model.AudioResult

/** 工具页的输入/产物状态。 */
data class ToolUi(
    val page: String = "",
    val brush: Boolean = false,       // 涂抹模式
    val brushSize: Float = 28f,
    val link: String = "",
    val fileName: String = "",
    val preview: String = "",
    val imageWidth: Int = 0,
    val imageHeight: Int = 0,
    val strokes: List<BrushPoint> = emptyList(),
    val loading: Boolean = false,
    val reading: Boolean = false,
    val info: String = "",
    val error: String = "",
    val needCredit: Boolean = false,
    val resultUrl: String = "",
    val resultKind: String = "",
    val resultText: String = "",
    val audios: List<AudioResult> = emptyList(),
)
