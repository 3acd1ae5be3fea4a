/*
 * Turns a data URI's base64 payload into an ImageBitmap, trying the svg renderer first and falling
 * back to BitmapFactory for raster bytes.
 */
package com.tormeto.shuxi.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.Base64

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.caverock.androidsvg.SVG

/**
 * data URI 内联图 → 位图。
 * BitmapFactory 不能解 svg，故先尝试用 androidsvg 渲染，失败再交给 BitmapFactory。
 */
fun decodeDataImage(src: String): ImageBitmap? {
    val payload = src.substringAfter("base64,", "")
    if (payload.isBlank()) return null
    // Malformed base64 throws, which runCatching turns into a null result.
    val bytes = runCatching { Base64.decode(payload, Base64.DEFAULT) }.getOrNull() ?: return null
    renderSvg(bytes)?.let { return it }
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}

/** 字节看起来是 svg 时按文档尺寸的 3 倍渲染成位图，否则或解析失败返回 null。 */
private fun renderSvg(bytes: ByteArray): ImageBitmap? {
    val text = bytes.toString(Charsets.UTF_8).trimStart()
    if (!text.startsWith("<svg", true) && !text.startsWith("<?xml")) return null
    return runCatching {
        val svg = SVG.getFromString(text)
        // Size comes from the document width and height when positive, else from the viewBox;
        // without either, null is returned.
        val w = svg.documentWidth.takeIf { it > 0f } ?: svg.documentViewBox?.width() ?: return null
        val h = svg.documentHeight.takeIf { it > 0f } ?: svg.documentViewBox?.height() ?: return null
        // Scaling the document to match the bitmap makes rendering fill it, so a 24×24 svg becomes
        // 72×72 pixels.
        svg.setDocumentWidth(w * 3f)
        svg.setDocumentHeight(h * 3f)
        val bmp = Bitmap.createBitmap((w * 3f).toInt(), (h * 3f).toInt(), Bitmap.Config.ARGB_8888)
        svg.renderToCanvas(Canvas(bmp))
        bmp.asImageBitmap()
    }.getOrNull()
}
