/*
 * Drives the cloud tool screens. It holds one ToolUi state that the UI reads, and gathers input
 * from a pasted link, a picked file copied into the cache, or brush strokes drawn over an image. A
 * call to start checks the tool, channel, credit and input. Then submit uploads or sends the
 * target, poll repeats status queries until a terminal status or a deadline, and applyDone copies
 * the result into the state. An integer generation ties all async work together: open, back,
 * setFile, start and cancelBrush bump it, and any coroutine whose captured value no longer matches
 * drops its result. The cached local file is owned here and deleted whenever it is replaced or the
 * page is left.
 */
package com.tormeto.shuxi.ui

import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tormeto.shuxi.ShuxiApp
import com.tormeto.shuxi.data.ApiException
import com.tormeto.shuxi.download.DownloadQueue
import com.tormeto.shuxi.download.DownloadService
import com.tormeto.shuxi.download.SaveRequest
import com.tormeto.shuxi.logic.BrushPoint
import com.tormeto.shuxi.logic.CloudTool
import com.tormeto.shuxi.logic.activeChannel
import com.tormeto.shuxi.logic.activeCredit
import com.tormeto.shuxi.logic.aiCreditBlocked
import com.tormeto.shuxi.logic.audioJobType
import com.tormeto.shuxi.logic.cloudTool
import com.tormeto.shuxi.logic.describeProgress
import com.tormeto.shuxi.logic.guessFileName
import com.tormeto.shuxi.logic.guessMime
import com.tormeto.shuxi.logic.isAiCreditError
import com.tormeto.shuxi.logic.mediaKind
import com.tormeto.shuxi.logic.pollPath
import com.tormeto.shuxi.logic.pollTimeoutMs
import com.tormeto.shuxi.logic.toolCallable
import com.tormeto.shuxi.logic.toolDisabledHint
import com.tormeto.shuxi.logic.uploadPath
import com.tormeto.shuxi.model.MediaItem
import com.tormeto.shuxi.model.SessionSnapshot
import com.tormeto.shuxi.model.ToolStatus
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ToolsViewModel(app: Application) : AndroidViewModel(app) {
    private val graph = (app as ShuxiApp).graph
    private val _ui = mutableStateOf(ToolUi())
    val ui: State<ToolUi> = _ui

    /**
     * Bumped by setFile, start and stop. A coroutine compares the value it captured with this one
     * to tell whether it is still the latest request, so late results from an abandoned run are
     * dropped instead of shown.
     */
    private var generation = 0
    /**
     * Only the start job is kept here. The file-reading coroutine in setFile is not stored, so
     * only generation guards it.
     */
    private var runJob: Job? = null
    /**
     * Cache copy of the picked file. It is deleted when a newer pick replaces it, on open and on
     * back.
     */
    private var localFile: File? = null
    private var localMime = ""
    /**
     * Task id of the running brush job, set only after submission so cancelBrush can ask the
     * server to cancel it. It is blank when no brush task is known.
     */
    private var brushTaskId = ""

    fun open(id: String) {
        // Unknown tool ids are ignored and leave the current page and file untouched.
        if (cloudTool(id) == null) return
        stop()
        localFile?.delete(); localFile = null
        _ui.value = ToolUi(page = id)
    }

    fun back() {
        stop()
        localFile?.delete(); localFile = null
        _ui.value = ToolUi()
    }

    /**
     * reset behaves exactly like back.
     */
    fun reset() = back()

    fun setBrush(enabled: Boolean) {
        _ui.value = _ui.value.copy(brush = enabled, error = "", needCredit = false)
    }

    fun setBrushSize(size: Float) {
        // Clamped to 8..80, so a slider value of 100 becomes 80 and 3 becomes 8.
        _ui.value = _ui.value.copy(brushSize = size.coerceIn(8f, 80f))
    }

    fun setLink(value: String) {
        _ui.value = _ui.value.copy(link = value, error = "", needCredit = false)
    }

    fun clearStrokes() {
        _ui.value = _ui.value.copy(strokes = emptyList())
    }

    fun addStroke(point: BrushPoint) {
        _ui.value = _ui.value.copy(strokes = _ui.value.strokes + point)
    }

    fun save(url: String, title: String, kind: String) {
        if (url.isBlank()) return
        val item = MediaItem("tool", kind, url, title)
        // The id gets a nanoTime suffix, so two saves of the same url still enqueue as separate
        // requests. The item index passed to guessFileName is always 0 here.
        DownloadQueue.enqueue(SaveRequest(
            id = "tool-${System.nanoTime()}", title = title, url = url,
            fileName = guessFileName(item, 0), kind = kind, foreign = false, playToken = ""))
        val ctx = getApplication<Application>()
        // This only fills the queue. Starting the foreground service makes it process the request
        // and show progress in a notification.
        ContextCompat.startForegroundService(ctx, Intent(ctx, DownloadService::class.java))
        _ui.value = _ui.value.copy(info = "正在保存，通知里能看到进度", error = "")
    }

    /** 读取用户选的文件：拷到缓存并解码尺寸，供画笔模式做蒙版；失败时不碰已选的文件 */
    fun setFile(uri: Uri) {
        // A new pick supersedes any running tool job. The generation bump makes that job's results
        // and its finally block be ignored, and the result fields are cleared.
        val gen = ++generation
        runJob?.cancel()
        _ui.value = _ui.value.copy(strokes = emptyList(), reading = true, info = "", error = "", needCredit = false, resultUrl = "", resultText = "", audios = emptyList())
        viewModelScope.launch {
            try {
                val picked = withContext(Dispatchers.IO) { copyUri(uri) }
                // A newer pick, start, open or back happened during the copy. This copy is removed
                // so that only one cached file stays owned.
                if (gen != generation) {
                    picked.file.delete()
                    return@launch
                }
                // The old file is deleted only after the new copy succeeded, so a failed read
                // keeps the previous selection.
                localFile?.delete()
                localFile = picked.file
                localMime = picked.mime
                // Non-images and undecodable images yield 0 by 0, which start later rejects in
                // brush mode.
                val bounds = withContext(Dispatchers.IO) { imageBounds(picked.file, picked.mime) }
                _ui.value = _ui.value.copy(
                    link = "",
                    fileName = picked.name,
                    preview = Uri.fromFile(picked.file).toString(),
                    imageWidth = bounds.first,
                    imageHeight = bounds.second,
                    strokes = emptyList(),
                    reading = false
                )
            } catch (e: ApiException) { if (gen == generation) _ui.value = _ui.value.copy(reading = false, error = e.message ?: "文件没有读取成功") }
            catch (_: IOException) { if (gen == generation) _ui.value = _ui.value.copy(reading = false, error = "文件没有读取成功") }
            catch (_: SecurityException) { if (gen == generation) _ui.value = _ui.value.copy(reading = false, error = "文件没有读取成功") }
        }
    }

    fun start(session: SessionSnapshot) {
        val ui = _ui.value
        val tool = cloudTool(ui.page) ?: return
        val brushMode = tool == CloudTool.Watermark && ui.brush
        val channels = session.channels
        // Checks run in a fixed order: channel availability, AI credit, then input. The first
        // failing check sets a single error and returns. needCredit is true only for the credit
        // case, so the UI can offer a purchase.
        if (!toolCallable(channels, activeChannel(tool, brushMode))) {
            _ui.value = ui.copy(error = toolDisabledHint(tool, brushMode), needCredit = false)
            return
        }
        if (aiCreditBlocked(session.quota, activeCredit(tool, brushMode))) {
            _ui.value = ui.copy(error = "试用次数已用完，请购买 AI 额度", needCredit = true)
            return
        }
        val url = ui.link.trim()
        // Brush mode needs a cached image with a decoded width. A pasted link alone is not enough,
        // because the mask is drawn over local image dimensions.
        if (brushMode && (localFile == null || ui.imageWidth <= 0)) {
            _ui.value = ui.copy(error = "请先选择图片，再用画笔标出要去除的区域", needCredit = false)
            return
        }
        if (brushMode && ui.strokes.isEmpty()) {
            _ui.value = ui.copy(error = "请先用画笔标出要去除的区域", needCredit = false)
            return
        }
        // Outside brush mode, either a link or a picked file is enough. The link wins when both
        // exist.
        if (!brushMode && url.isBlank() && localFile == null) {
            val hint = if (tool.pick == "image") "请先选择图片，或粘贴图片链接" else "请先选择文件，或粘贴可访问的链接"
            _ui.value = ui.copy(error = hint, needCredit = false)
            return
        }
        val gen = ++generation
        // Strokes and image size are captured now, so edits made while the job runs do not change
        // the submitted mask.
        val strokes = ui.strokes
        val imageWidth = ui.imageWidth
        val imageHeight = ui.imageHeight
        runJob?.cancel()
        runJob = viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true, info = "正在上传…", error = "", needCredit = false, resultUrl = "", resultText = "", audios = emptyList())
            try {
                val submitted = submit(tool, brushMode, url, strokes, imageWidth, imageHeight)
                if (gen != generation) return@launch
                // A blank task id cannot be polled, so it is reported as a submission failure
                // through the same catch path.
                if (submitted.taskId.isBlank()) throw ApiException("提交失败，请稍后重试")
                brushTaskId = if (brushMode) submitted.taskId else ""
                // applyDone throws for cancelled, failed or incomplete results, so refreshQuota
                // runs only after a successful result was shown.
                applyDone(tool, poll(tool, brushMode, submitted.taskId, gen))
                refreshQuota()
            } catch (e: ApiException) {
                if (gen != generation) return@launch
                val msg = e.message ?: "处理失败，请稍后重试"
                // Credit errors from the server get the same message and needCredit flag as the
                // local credit check before submission.
                if (isAiCreditError(msg)) _ui.value = _ui.value.copy(loading = false, info = "", error = "试用次数已用完，请购买 AI 额度", needCredit = true)
                else _ui.value = _ui.value.copy(loading = false, info = "", error = msg, needCredit = false)
            } finally {
                // Only the current run may clear loading and the brush task id; a cancelled run must
                // not overwrite state a newer run set.
                if (gen == generation) { brushTaskId = ""; _ui.value = _ui.value.copy(loading = false) }
            }
        }
    }

    /** 界面立即释放，并向云端发送取消请求 */
    fun cancelBrush() {
        // Read before stop, because stop only cancels the job. The id is then used for the
        // server-side cancel after the UI is already released.
        val taskId = brushTaskId
        stop()
        _ui.value = _ui.value.copy(loading = false, info = "已取消", error = "")
        if (taskId.isBlank()) return
        // Failures of the remote cancel are swallowed, since the local state already shows the
        // task as cancelled.
        viewModelScope.launch { runCatching { graph.open.cancelBrush(taskId) } }
    }

    /** 取得真地址并提交；画笔模式先上传原图，再在后台线程渲染蒙版并上传 */
    private suspend fun submit(tool: CloudTool, brushMode: Boolean, url: String, strokes: List<BrushPoint>, imageWidth: Int, imageHeight: Int): ToolStatus {
        val api = graph.open
        if (tool == CloudTool.Watermark && brushMode) {
            val file = localFile ?: throw ApiException("请先选择图片，再用画笔标出要去除的区域")
            // The original image is uploaded first, then the mask is rendered off the main thread.
            // An OutOfMemoryError while rendering becomes an ApiException, so it reaches the
            // normal error display.
            val imageId = api.uploadMedia("/api/open/media-upload", file, file.name, localMime.ifBlank { "image/jpeg" })
            val mask = try {
                withContext(Dispatchers.Default) { renderMask(imageWidth, imageHeight, strokes) }
            } catch (_: OutOfMemoryError) { throw ApiException("图片太大，画笔暂时处理不了") }
            val maskId = api.uploadMask(mask)
            return api.submitBrush(imageId, maskId)
        }
        // Watermark without a link sends the file directly in the submit call instead of uploading
        // it first.
        if (tool == CloudTool.Watermark && url.isBlank()) {
            // 没有链接时直接提交本地文件
            val file = localFile ?: throw ApiException("请先选择图片，或粘贴图片链接")
            return api.submitWatermarkFile(file, file.name, localMime.ifBlank { "image/jpeg" })
        }
        // The other paths here submit a url, so a local file is uploaded first and the returned
        // address is submitted.
        val target = if (url.isNotBlank()) url else uploadCurrent()
        return when (tool) {
            CloudTool.Watermark -> api.submitWatermarkUrl(target)
            CloudTool.Background -> api.submitBackground(target)
            CloudTool.VideoBackground -> api.submitVideoBackground(target)
            CloudTool.Speech -> api.submitSpeech(target)
            CloudTool.Denoise, CloudTool.Vocal -> api.submitAudio(target, audioJobType(tool))
        }
    }

    private suspend fun uploadCurrent(): String {
        val file = localFile ?: throw ApiException("请先选择文件，或粘贴可访问的链接")
        // A blank stored MIME falls back to a guess from the file name. The upload path depends on
        // that MIME.
        val mime = localMime.ifBlank { guessMime(file.name, "") }
        return graph.open.uploadMedia(uploadPath(mime, file.name), file, file.name, mime)
    }

    /** 轮询进度；超过时限仍没完成就停 */
    private suspend fun poll(tool: CloudTool, brushMode: Boolean, taskId: String, gen: Int): ToolStatus {
        // The deadline is fixed before the first query, so slow queries count against it too. The
        // early check fires only if the timeout is zero or negative.
        val deadline = System.currentTimeMillis() + pollTimeoutMs(tool, brushMode)
        val path = pollPath(tool, brushMode, taskId)
        if (System.currentTimeMillis() >= deadline) throw ApiException("处理时间较长，请稍后重试")
        var status = graph.open.pollTool(path)
        while (true) {
            // Checked before each progress update, so a superseded run never writes its progress
            // text over a newer run.
            if (gen != generation) throw ApiException("已取消")
            _ui.value = _ui.value.copy(info = describeProgress(status.stage.ifBlank { status.status }, tool))
            // Only these three statuses end the loop. Any other value, including blank, keeps
            // polling every 2.5 seconds until the deadline.
            when (status.status) {
                "completed", "failed", "cancelled" -> return status
            }
            delay(2500)
            // delay already throws on cancellation. This check also covers a context that became
            // inactive without throwing.
            if (!currentCoroutineContext().isActive) throw ApiException("已取消")
            if (System.currentTimeMillis() >= deadline) throw ApiException("处理时间较长，请稍后重试")
            status = graph.open.pollTool(path)
        }
    }

    private fun applyDone(tool: CloudTool, done: ToolStatus) {
        if (done.status == "cancelled") throw ApiException("任务已取消")
        if (done.status == "failed") throw ApiException(done.error.ifBlank { "处理失败，请稍后重试" })
        // Any status other than completed, cancelled or failed also counts as a failure, using the
        // server error text when present.
        if (done.status != "completed") throw ApiException(done.error.ifBlank { "处理失败，请稍后重试" })
        when (tool) {
            CloudTool.Watermark -> {
                // Each tool reads its own result field: url for images and video, text for speech,
                // and the results list for audio. An empty field counts as a failure.
                if (done.url.isBlank()) throw ApiException(done.error.ifBlank { "处理失败" })
                _ui.value = _ui.value.copy(info = "处理完成，可以保存结果", resultUrl = done.url, resultKind = "image")
            }
            CloudTool.Background -> {
                if (done.url.isBlank()) throw ApiException(done.error.ifBlank { "处理失败" })
                _ui.value = _ui.value.copy(info = "抠图完成，可以保存结果", resultUrl = done.url, resultKind = "image")
            }
            CloudTool.VideoBackground -> {
                if (done.url.isBlank()) throw ApiException(done.error.ifBlank { "处理失败" })
                _ui.value = _ui.value.copy(info = "视频背景已去除，可以保存", resultUrl = done.url, resultKind = "video")
            }
            CloudTool.Speech -> {
                if (done.text.isBlank()) throw ApiException("没有识别到文字")
                _ui.value = _ui.value.copy(info = "文字已生成，可以复制", resultText = done.text)
            }
            CloudTool.Denoise, CloudTool.Vocal -> {
                if (done.results.isEmpty()) throw ApiException("没有返回可播放的音频")
                _ui.value = _ui.value.copy(info = "处理完成，可以保存", audios = done.results)
            }
        }
    }

    /** 任务完成后刷新额度并通知订阅方；查询失败时忽略 */
    private suspend fun refreshQuota() {
        // A failed or null quota query skips the event silently.
        val quota = runCatching { graph.open.quota() }.getOrNull() ?: return
        graph.events.quotaChanged.emit(quota)
    }

    private fun stop() {
        // Incrementing here invalidates every in-flight coroutine that captured an older value,
        // not just runJob. That includes the copy in setFile.
        generation++
        runJob?.cancel()
        runJob = null
    }

    /** 拷到缓存后的文件、清理过的文件名和 MIME */
    private data class CopiedFile(val file: File, val name: String, val mime: String)

    private fun copyUri(uri: Uri): CopiedFile {
        val resolver = getApplication<Application>().contentResolver
        /**
         * The display name comes from the provider. A missing or blank name becomes upload.
         */
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?.takeIf { it.isNotBlank() } ?: "upload"
        val mime = guessMime(name, resolver.getType(uri).orEmpty())
        /**
         * Runs of characters illegal in common file systems collapse to one underscore, and the
         * name is cut to 80 characters. For example, a:b?.jpg becomes a_b_.jpg.
         */
        val safeName = name.replace(Regex("[\\\\/:*?\"<>|]+"), "_").take(80)
        val dir = File(getApplication<Application>().cacheDir, "tools").apply { mkdirs() }
        /**
         * The nanoTime prefix keeps two picks of files with the same name from overwriting each
         * other in the cache.
         */
        val target = File(dir, "${System.nanoTime()}-$safeName")
        val input = resolver.openInputStream(uri) ?: throw ApiException("文件没有读取成功")
        // A copy that fails partway is deleted, so no partial file stays in the cache.
        try {
            input.use { source -> target.outputStream().use { out -> source.copyTo(out) } }
        } catch (error: IOException) { target.delete(); throw error }
        /**
         * A zero-length copy is removed and reported as an empty file.
         */
        if (target.length() <= 0) { target.delete(); throw ApiException("文件是空的") }
        return CopiedFile(target, safeName, mime)
    }

    /** 只读取图片尺寸，不把整张图解进内存 */
    private fun imageBounds(file: File, mime: String): Pair<Int, Int> {
        // Files that are not images skip decoding entirely.
        if (mediaKind(mime, file.name) != "image") return 0 to 0
        // With inJustDecodeBounds set, only the header is read. decodeFile returns no bitmap and
        // writes the size into options.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        // BitmapFactory reports -1 when the header cannot be decoded, so the values are clamped to
        // 0.
        return options.outWidth.coerceAtLeast(0) to options.outHeight.coerceAtLeast(0)
    }
}
