/*
 * Returns a new ARGB_8888 copy of source with the label text tiled over it on a tilted grid and,
 * when mark is given, that bitmap drawn into a bottom-right square. Both layers share one alpha
 * from markAlpha, and the text size and mark size follow the source width.
 */
package com.tormeto.shuxi.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import com.tormeto.shuxi.logic.markAlpha
import com.tormeto.shuxi.logic.markFontSize
import com.tormeto.shuxi.logic.markGap
import com.tormeto.shuxi.logic.markImageSize
import com.tormeto.shuxi.logic.markText
import kotlin.math.hypot
import kotlin.math.roundToInt

/** 给图片盖本人水印（文字平铺 + 右下角图片），mark 为 null 时只盖文字。 */
fun paintMark(
    source: Bitmap,
    mark: Bitmap?,
    text: String,
    color: Int,
    opacity: Int,
): Bitmap {
    val out = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    canvas.drawBitmap(source, 0f, 0f, null)

    // Scales the fraction to 0–255 and clamps it to at least 1; a fraction of 0.4 gives 102.
    val alphaValue = (markAlpha(opacity) * 255f).roundToInt().coerceIn(1, 255)
    val fontSize = markFontSize(source.width)

    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        alpha = alphaValue
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.SANS_SERIF, 600, false)
        textSize = fontSize.toFloat()
    }
    val step = markGap(fontSize)
    val label = markText(text)
    // 以图片中心为原点旋转后平铺文字，范围取对角线长以覆盖旋转后的整张图（长图、宽图也一样）
    canvas.save()
    canvas.translate(source.width / 2f, source.height / 2f)
    canvas.rotate(-28f)
    // Every pixel lies within half the diagonal of the centre, so looping from -reach to reach
    // covers the whole rotated image; 1080×1920 gives a reach of about 2203.
    val reach = hypot(source.width.toFloat(), source.height.toFloat())
    var y = -reach
    while (y < reach) {
        var x = -reach
        while (x < reach) {
            canvas.drawText(label, x, y, textPaint)
            x += step
        }
        y += step
    }
    canvas.restore()

    if (mark != null) {
        val size = markImageSize(source.width)
        val margin = 24f
        // Leaves a 24-pixel margin at the right and bottom; a width of 1080 and a size of 200 give
        // a left of 856.
        val left = source.width - size - margin
        val top = source.height - size - margin
        val markPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { alpha = alphaValue }
        canvas.drawBitmap(mark, null, RectF(left, top, left + size, top + size), markPaint)
    }
    return out
}
