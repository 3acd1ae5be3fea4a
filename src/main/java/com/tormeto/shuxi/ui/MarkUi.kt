package com.tormeto.shuxi.ui

import android.graphics.Bitmap

/** 本人水印页状态。 */
data class MarkUi(
    val open: Boolean = false,
    val imageName: String = "",
    val markName: String = "",
    val text: String = "仅供本人使用",
    val colorHex: String = "#ffffff",
    val opacity: Int = 40,
    val preview: Bitmap? = null,
    val saving: Boolean = false,
    val info: String = "",
    val error: String = "",
)
