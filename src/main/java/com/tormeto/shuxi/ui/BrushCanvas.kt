package com.tormeto.shuxi.ui

import android.graphics.Bitmap
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.tormeto.shuxi.logic.BrushPoint
import com.tormeto.shuxi.logic.mapBrush
import java.io.ByteArrayOutputStream

/** 画笔精修的蒙版：原图大小，黑底，涂抹处为白色圆点，PNG 字节，作为 mask.png 上传。 */
fun renderMask(imageWidth: Int, imageHeight: Int, strokes: List<BrushPoint>): ByteArray {
    val bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
    try {
        val canvas = android.graphics.Canvas(bitmap)
        canvas.drawColor(android.graphics.Color.BLACK)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE; style = Paint.Style.FILL }
        strokes.forEach { canvas.drawCircle(it.x, it.y, it.radius, paint) }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    } finally {
        bitmap.recycle()
    }
}

/** 显示已选图片并在上面涂抹；触点按显示大小换算成原图像素后交给 onStroke。 */
@Composable
fun BrushCanvas(
    preview: String,
    imageWidth: Int,
    imageHeight: Int,
    brushSize: Float,
    strokes: List<BrushPoint>,
    onStroke: (BrushPoint) -> Unit
) {
    // Without a decoded image size there is nothing to map touches onto.
    if (preview.isBlank() || imageWidth <= 0 || imageHeight <= 0) {
        Text("请先上传图片", color = Desk.muted, fontSize = 14.sp)
        return
    }
    Box(Modifier.fillMaxWidth().aspectRatio(imageWidth.toFloat() / imageHeight)) {
        AsyncImage(
            model = preview,
            contentDescription = "已选图片",
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.fillMaxSize()
        )
        Canvas(
            Modifier.fillMaxSize()
                .pointerInput(imageWidth, imageHeight, brushSize) {
                    detectTapGestures { p ->
                        mapBrush(p.x, p.y, imageWidth, imageHeight, size.width.toFloat(), size.height.toFloat(), brushSize)?.let(onStroke)
                    }
                }
                .pointerInput(imageWidth, imageHeight, brushSize) {
                    val dab = { p: Offset ->
                        mapBrush(p.x, p.y, imageWidth, imageHeight, size.width.toFloat(), size.height.toFloat(), brushSize)?.let(onStroke)
                    }
                    detectDragGestures(onDragStart = { dab(it) }) { change, _ -> dab(change.position) }
                }
        ) {
            // Strokes are stored in image pixels; scale them back to the view.
            val scale = size.width / imageWidth
            strokes.forEach {
                drawCircle(Color(0x88FF2442), radius = it.radius * scale, center = Offset(it.x * scale, it.y * size.height / imageHeight))
            }
        }
    }
}
