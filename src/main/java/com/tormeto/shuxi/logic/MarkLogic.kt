/*
 * Pure watermark helpers: they derive the font size, gap, image size and alpha from the image
 * width and user settings, validate colour, text and image-format input, and pick a power-of-two
 * decode sample size against the preview or save edge limits.
 */
package com.tormeto.shuxi.logic

import kotlin.math.roundToInt

/**
 * 加水印的纯函数(无 android.* 依赖)。
 */

fun markFontSize(width: Int): Int = maxOf(18, (width / 18.0).roundToInt())

/**
 * Repeated marks sit three font sizes apart, so font 60 gives a gap of 180.
 */
fun markGap(fontSize: Int): Float = fontSize * 3f

/** 透明度(百分比 0..100)→ [0.05, 1] */
fun markAlpha(opacity: Int): Float = (opacity / 100f).coerceIn(0.05f, 1f)

/** 颜色 #rrggbb → 含满 alpha 的 ARGB;非法返回 null。 */
fun parseMarkColor(hex: String): Int? {
    val h = hex.trim().removePrefix("#")
    // The digit check rejects '+' and '-', which toIntOrNull would otherwise accept.
    if (h.length != 6 || h.any { Character.digit(it, 16) < 0 }) return null
    // The OR adds full alpha, so "ff0000" becomes 0xFFFF0000, stored as a negative Int.
    return h.toIntOrNull(16)?.let { it or 0xFF000000.toInt() }
}

/** 水印文字:去首尾空白后为空则回退为默认文案。 */
fun markText(raw: String): String {
    return raw.trim().ifEmpty { MARK_TEXT_FALLBACK }
}

val markSwatches = listOf("#ffffff" to "白", "#000000" to "黑", "#ff0000" to "红", "#0000ff" to "蓝")

/** 接受的水印图格式(有扩展名按扩展名,否则按 MIME)。 */
fun acceptsMarkImage(name: String, mime: String): Boolean {
    // A name ending in a dot gives an empty extension, so the MIME type decides.
    val ext = if ('.' in name) name.substringAfterLast('.').lowercase() else ""
    if (ext.isNotEmpty()) return ext in markExts
    return mime.lowercase() in markMimes
}

private val markExts = setOf("jpg", "jpeg", "png", "webp")
private val markMimes = setOf("image/jpeg", "image/jpg", "image/png", "image/webp")

/** 采样率:2 的幂,使 decode 后最长边 ≤ maxEdge。 */
fun sampleSize(width: Int, height: Int, maxEdge: Int): Int {
    if (width <= 0 || height <= 0 || maxEdge <= 0) return 1
    var s = 1
    // With 5000x3000 and a max edge of 1080, s doubles to 8, giving 625x375.
    while (width / s > maxEdge || height / s > maxEdge) {
        val next = s * 2
        // Doubling stops before either edge would drop below one pixel.
        if (width / next < 1 || height / next < 1) break
        s = next
    }
    return s
}

/** 水印图尺寸:宽的 0.18,带下限 48。 */
fun markImageSize(width: Int): Float = maxOf(48f, width * 0.18f)

const val MARK_PREVIEW_EDGE = 1080
const val MARK_SAVE_EDGE = 4096
const val MARK_TEXT_FALLBACK = "仅供本人使用"
