/*
 * Lets a user pick a base image and an optional overlay picture, type text, and set a colour and
 * opacity, then shows a watermarked preview and saves a full-size render. Each picked URI is
 * copied into a cache file and decoded upright within an edge limit. paintMark then runs on a
 * background dispatcher after a short debounce to draw the preview. Save decodes the same cache
 * files again with a larger limit and hands a PNG to DocSaver. The UI reads only the Compose state
 * in _ui, while the file and bitmap fields are shared by the setters, drawing and save. Old
 * bitmaps are recycled after a delay.
 */
package com.tormeto.shuxi.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.OpenableColumns

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.tormeto.shuxi.data.ApiException
import com.tormeto.shuxi.download.DocSaver
import com.tormeto.shuxi.logic.acceptsMarkImage
import com.tormeto.shuxi.logic.parseMarkColor
import com.tormeto.shuxi.logic.sampleSize

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Edge limit handed to sampleSize when decoding for the on-screen preview; save passes the larger
 * RENDER_EDGE instead.
 */
private const val PREVIEW_EDGE = 1080
private const val RENDER_EDGE = 4096

class MarkViewModel(app: Application) : AndroidViewModel(app) {
    private val saver = DocSaver(app)
    private val _ui = mutableStateOf(MarkUi())
    val ui: State<MarkUi> = _ui

    // Bumped on every draw request and on close; renders with an older ticket are dropped.
    private var drawTicket = 0

    /**
     * Holds only the latest pending draw, so it can be cancelled when a newer request or close
     * arrives.
     */
    private var drawJob: Job? = null
    /**
     * Cache copies owned by this view model; each is deleted when replaced, cleared or closed, and
     * save decodes from these rather than from the previews.
     */
    private var sourceFile: File? = null
    private var markFile: File? = null
    /**
     * Decoded previews that scheduleDraw passes to paintMark; swapped through retireSource and
     * retireMark so the old bitmap is recycled later.
     */
    private var sourcePreview: Bitmap? = null
    private var markPreview: Bitmap? = null

    fun open() {
        // Closing first means a reopened screen never inherits files or bitmaps from the last
        // session.
        close()
        _ui.value = MarkUi(open = true)
    }

    fun close() {
        // Any render already in flight now holds a stale ticket and will recycle its result
        // instead of publishing it.
        drawTicket += 1
        drawJob?.cancel()
        val oldSource = sourcePreview
        val oldMark = markPreview
        // Captured before the state reset below, since resetting drops the only reference to the
        // shown preview.
        val oldPreview = _ui.value.preview
        sourcePreview = null
        markPreview = null
        sourceFile?.delete()
        markFile?.delete()
        sourceFile = null
        markFile = null
        _ui.value = MarkUi()
        // Recycling waits a second to give the UI time to stop drawing the old preview; no field
        // refers to these bitmaps any more, so no identity check is needed.
        viewModelScope.launch {
            delay(1000)
            recycleQuiet(oldSource)
            recycleQuiet(oldMark)
            recycleQuiet(oldPreview)
        }
    }

    fun reset() = close()

    fun setText(value: String) {
        // Text is capped at 80 characters, and each edit clears the info and error messages.
        _ui.value = _ui.value.copy(text = value.take(80), info = "", error = "")
        scheduleDraw()
    }

    fun setColor(value: String) {
        // Trimming to 7 characters fits a hash and six hex digits; a colour that parseMarkColor
        // rejects, such as a half-typed "#ff", leaves the last preview standing.
        val hex = value.trim().take(7)
        _ui.value = _ui.value.copy(colorHex = hex, info = "", error = "")
        if (parseMarkColor(hex) != null) scheduleDraw()
    }

    fun setOpacity(value: Int) {
        // Opacity is clamped, so 5 becomes 10 and 95 becomes 90.
        _ui.value = _ui.value.copy(opacity = value.coerceIn(10, 90), info = "", error = "")
        scheduleDraw()
    }

    fun setImage(uri: Uri) {
        viewModelScope.launch {
            // Copying, the type check and decoding must all pass before any field changes; every
            // failure deletes the new copy and keeps the previous image and preview.
            val copied = withContext(Dispatchers.IO) {
                try {
                    copyUri(uri)
                } catch (u: Throwable) {
                    // An ApiException shows its own message, and any other throwable shows the
                    // generic read-failure message.
                    _ui.value = _ui.value.copy(
                        error = (u as? ApiException)?.message ?: "\u6587\u4ef6\u6ca1\u6709\u8bfb\u53d6\u6210\u529f"
                    )
                    null
                }
            } ?: return@launch
            if (!acceptsMarkImage(copied.name, copied.mime)) {
                copied.file.delete()
                _ui.value = _ui.value.copy(error = "\u8bf7\u9009\u62e9 JPG\u3001JPEG\u3001PNG \u6216 WEBP")
                return@launch
            }
            val bitmap = withContext(Dispatchers.IO) { decodeUpright(copied.file, PREVIEW_EDGE) }
            if (bitmap == null) {
                copied.file.delete()
                _ui.value = _ui.value.copy(error = "\u56fe\u7247\u592a\u5927\uff0c\u6682\u65f6\u5904\u7406\u4e0d\u4e86")
                return@launch
            }
            // The old cache file is deleted only after the new one has decoded.
            sourceFile?.delete()
            sourceFile = copied.file
            retireSource(bitmap)
            _ui.value = _ui.value.copy(imageName = copied.name, info = "", error = "")
            scheduleDraw()
        }
    }

    /**
     * Same flow as setImage, but it fills the overlay fields markFile, markPreview and markName.
     */
    fun setMark(uri: Uri) {
        viewModelScope.launch {
            val copied = withContext(Dispatchers.IO) {
                try {
                    copyUri(uri)
                } catch (u: Throwable) {
                    _ui.value = _ui.value.copy(
                        error = (u as? ApiException)?.message ?: "\u6587\u4ef6\u6ca1\u6709\u8bfb\u53d6\u6210\u529f"
                    )
                    null
                }
            } ?: return@launch
            if (!acceptsMarkImage(copied.name, copied.mime)) {
                copied.file.delete()
                _ui.value = _ui.value.copy(error = "\u8bf7\u9009\u62e9 JPG\u3001JPEG\u3001PNG \u6216 WEBP")
                return@launch
            }
            val bitmap = withContext(Dispatchers.IO) { decodeUpright(copied.file, PREVIEW_EDGE) }
            if (bitmap == null) {
                copied.file.delete()
                _ui.value = _ui.value.copy(error = "\u56fe\u7247\u592a\u5927\uff0c\u6682\u65f6\u5904\u7406\u4e0d\u4e86")
                return@launch
            }
            markFile?.delete()
            markFile = copied.file
            retireMark(bitmap)
            _ui.value = _ui.value.copy(markName = copied.name, info = "", error = "")
            scheduleDraw()
        }
    }

    fun clearMark() {
        markFile?.delete()
        markFile = null
        val old = markPreview
        markPreview = null
        // The overlay bitmap is recycled after a delay rather than at once, and the redraw below
        // paints the text alone.
        retireLater(old)
        _ui.value = _ui.value.copy(markName = "", info = "", error = "")
        scheduleDraw()
    }

    fun save() {
        val source = sourceFile ?: return
        // The saving flag is set before launching, so a second tap during a save returns here.
        if (_ui.value.saving) return
        val color = parseMarkColor(_ui.value.colorHex)
        if (color == null) {
            _ui.value = _ui.value.copy(error = "\u989c\u8272\u5199\u6210 #ffffff \u8fd9\u6837")
            return
        }
        // Inputs are taken before launching, so edits made during the save don't change this
        // render.
        val text = _ui.value.text
        val opacity = _ui.value.opacity
        val mark = markFile
        _ui.value = _ui.value.copy(saving = true, info = "", error = "")
        viewModelScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    // Decoding from the cache files at RENDER_EDGE; the finally recycles base and
                    // picture whether or not paintMark succeeds.
                    val base = decodeUpright(source, RENDER_EDGE) ?: return@withContext null
                    val picture = mark?.let { decodeUpright(it, RENDER_EDGE) }
                    try {
                        paintMark(base, picture, text, color, opacity)
                    } finally {
                        recycleQuiet(base)
                        recycleQuiet(picture)
                    }
                } catch (_: OutOfMemoryError) {
                    null
                }
            }
            if (bitmap == null) {
                _ui.value = _ui.value.copy(
                    saving = false,
                    error = "\u56fe\u7247\u592a\u5927\uff0c\u6682\u65f6\u5904\u7406\u4e0d\u4e86"
                )
                return@launch
            }
            // The nanoTime suffix keeps each save's temp file apart, and the finally deletes it
            // whatever the outcome.
            val temp = File(getApplication<Application>().cacheDir, "watermark-${System.nanoTime()}.png")
            try {
                withContext(Dispatchers.IO) {
                    temp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                // Recycled right after compressing, so the pixels are freed before the saver
                // copies the file.
                recycleQuiet(bitmap)
                val saved = withContext(Dispatchers.IO) { saver.save("watermark.png", temp, "image/png") }
                // The success message appends whatever value saver.save returns.
                _ui.value = _ui.value.copy(saving = false, info = "\u5df2\u4fdd\u5b58\u5230 " + saved)
            } catch (e: ApiException) {
                recycleQuiet(bitmap)
                _ui.value = _ui.value.copy(
                    saving = false,
                    error = e.message ?: "\u6ca1\u6709\u4fdd\u5b58\u5230\u4e0b\u8f7d\u76ee\u5f55"
                )
            } catch (_: IOException) {
                recycleQuiet(bitmap)
                _ui.value = _ui.value.copy(
                    saving = false,
                    error = "\u6ca1\u6709\u4fdd\u5b58\u5230\u4e0b\u8f7d\u76ee\u5f55"
                )
            } catch (_: OutOfMemoryError) {
                recycleQuiet(bitmap)
                _ui.value = _ui.value.copy(
                    saving = false,
                    error = "\u56fe\u7247\u592a\u5927\uff0c\u6682\u65f6\u5904\u7406\u4e0d\u4e86"
                )
            } finally {
                temp.delete()
            }
        }
    }

    private fun scheduleDraw() {
        // Without a source preview or a parseable colour, no draw is started.
        val base = sourcePreview ?: return
        val color = parseMarkColor(_ui.value.colorHex) ?: return
        val text = _ui.value.text
        val opacity = _ui.value.opacity
        val picture = markPreview
        // The pre-increment gives this request a ticket newer than every earlier one; close and
        // later requests bump it again.
        val ticket = ++drawTicket
        drawJob?.cancel()
        drawJob = viewModelScope.launch {
            // An 80 ms debounce: rapid edits cancel this job before it paints, so only the last
            // one renders.
            delay(80)
            val bitmap = withContext(Dispatchers.Default) {
                try {
                    paintMark(base, picture, text, color, opacity)
                } catch (_: OutOfMemoryError) {
                    null
                }
            }
            // A stale or failed render is discarded, and the error is shown only when the failed
            // render is still the current one.
            if (ticket != drawTicket || bitmap == null) {
                recycleQuiet(bitmap)
                if (bitmap == null && ticket == drawTicket) {
                    _ui.value = _ui.value.copy(error = "\u56fe\u7247\u592a\u5927\uff0c\u6682\u65f6\u5904\u7406\u4e0d\u4e86")
                }
                return@launch
            }
            val old = _ui.value.preview
            _ui.value = _ui.value.copy(preview = bitmap)
            // The replaced preview is recycled after 300 ms unless it has become the preview again
            // by then.
            if (old != null && old !== bitmap) {
                launch {
                    delay(300)
                    if (old !== _ui.value.preview) recycleQuiet(old)
                }
            }
        }
    }

    private fun retireSource(bitmap: Bitmap) {
        val old = sourcePreview
        sourcePreview = bitmap
        retireLater(old)
    }

    private fun retireMark(bitmap: Bitmap) {
        val old = markPreview
        markPreview = bitmap
        retireLater(old)
    }

    // Recycles the bitmap after a delay unless it is still referenced by the view model.
    private fun retireLater(old: Bitmap?) {
        if (old == null) return
        viewModelScope.launch {
            delay(1000)
            // Identity is checked at recycle time against all three holders, so a bitmap still in
            // use is never recycled.
            if (old !== sourcePreview && old !== markPreview && old !== _ui.value.preview) recycleQuiet(old)
        }
    }

    private fun copyUri(uri: Uri): Copied {
        val resolver = getApplication<Application>().contentResolver
        // The display name is stripped of any path, and a blank or missing name becomes "image";
        // for example, "a/b\c:d.png" leaves "c:d.png".
        val rawName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.takeIf { it.isNotBlank() }
            ?: "image"
        // Empty when the provider reports no type.
        val mime = resolver.getType(uri).orEmpty()
        // Characters that files can't use in their names become underscores, so "c:d.png" is
        // stored as "c_d.png"; Copied still carries the unsanitized name.
        val name = rawName.replace(Regex("[\\\\/:*?\"<>|]+"), "_").take(80)
        val root = File(getApplication<Application>().cacheDir, "marks").also { it.mkdirs() }
        // The nanoTime prefix keeps two copies of the same name from overwriting each other.
        val destination = File(root, "${System.nanoTime()}-$name")
        // A provider that gives no stream is reported as a read failure.
        // A copy that fails partway is deleted, so no partial file stays in the cache.
        try {
            resolver.openInputStream(uri)?.use { input -> destination.outputStream().use { input.copyTo(it) } }
                ?: throw ApiException("\u6587\u4ef6\u6ca1\u6709\u8bfb\u53d6\u6210\u529f")
        } catch (error: IOException) {
            destination.delete()
            throw error
        }
        // A zero-byte copy is deleted and rejected as an empty file.
        if (destination.length() <= 0) {
            destination.delete()
            throw ApiException("\u6587\u4ef6\u662f\u7a7a\u7684")
        }
        return Copied(destination, rawName, mime)
    }

    /**
     * Two passes: the first reads only the bounds, so sampleSize can shrink the real decode;
     * unreadable input or a decode that runs out of memory returns null.
     */
    private fun decodeUpright(file: File, maxEdge: Int): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // A file that isn't a decodable image reports non-positive bounds.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            null
        } else {
            val options = BitmapFactory.Options().apply {
                inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxEdge)
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val raw = BitmapFactory.decodeFile(file.absolutePath, options) ?: return null
            // The decoded bitmap is turned to match the EXIF orientation.
            upright(raw, exifDegrees(file))
        }
    } catch (_: OutOfMemoryError) {
        null
    }

    /**
     * Only the three pure rotations map to degrees; mirrored orientations, a missing tag or a read
     * failure all give 0.
     */
    private fun exifDegrees(file: File): Int {
        val orientation = try {
            ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (_: Throwable) {
            ExifInterface.ORIENTATION_NORMAL
        }
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    /**
     * Rotating around the origin with filtering; when createBitmap returns a new bitmap, the
     * source is recycled, so callers must use only the result.
     */
    private fun upright(source: Bitmap, degrees: Int): Bitmap {
        if (degrees == 0) return source
        val result = Bitmap.createBitmap(
            source,
            0,
            0,
            source.width,
            source.height,
            Matrix().apply { postRotate(degrees.toFloat()) },
            true,
        )
        if (result !== source) source.recycle()
        return result
    }

    private fun recycleQuiet(bitmap: Bitmap?) {
        // Ignores null and already-recycled bitmaps, so the same bitmap can safely be passed
        // twice.
        if (bitmap != null && !bitmap.isRecycled) bitmap.recycle()
    }

    /**
     * Links the cache copy to its unsanitized display name and to the provider's MIME type, which
     * may be empty.
     */
    private data class Copied(val file: File, val name: String, val mime: String)
}
