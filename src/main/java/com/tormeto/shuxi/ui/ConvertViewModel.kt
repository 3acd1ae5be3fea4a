/*
 * Keeps the state of a document-conversion screen in one immutable ConvertUi inside Compose state
 * and drives every change to it. Setters copy single fields, picked files are copied into a cache
 * "docs" folder, and submit validates the inputs, calls graph.open to convert and then saves the
 * result through DocSaver. Two counters keep stale coroutines from writing: generation covers
 * conversions and file picks, and historyTicket covers history paging and record saves. Each
 * coroutine captures its counter and compares it before touching state. Cache copies are deleted
 * when they are replaced, cleared or dropped.
 */
package com.tormeto.shuxi.ui

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tormeto.shuxi.AppGraph
import com.tormeto.shuxi.ShuxiApp
import com.tormeto.shuxi.data.ApiException
import com.tormeto.shuxi.data.FilePayload
import com.tormeto.shuxi.download.DocSaver
import com.tormeto.shuxi.logic.busyLabel
import com.tormeto.shuxi.logic.docMime
import com.tormeto.shuxi.logic.docTool
import com.tormeto.shuxi.logic.fallbackName
import com.tormeto.shuxi.logic.fileExt
import com.tormeto.shuxi.logic.pagesError
import com.tormeto.shuxi.logic.selectionError
import com.tormeto.shuxi.logic.sizeError
import com.tormeto.shuxi.logic.watermarkError
import com.tormeto.shuxi.logic.wenkuUrlError
import com.tormeto.shuxi.model.ConversionRecord
import com.tormeto.shuxi.model.DocPreview
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConvertViewModel(app: Application) : AndroidViewModel(app) {

    internal val graph: AppGraph = (app as ShuxiApp).graph
    private val saver = DocSaver(app)

    /**
     * Only this class writes _ui, replacing it through copy(); ui exposes the same state
     * read-only.
     */
    internal val _ui = mutableStateOf(ConvertUi())
    val ui: State<ConvertUi> = _ui

    /**
     * submit increments this and stop() bumps it; addFiles and running conversions compare their
     * captured value against it and discard their result on a mismatch.
     */
    internal var generation = 0
    /**
     * Incremented by loadHistory and reset; saveRecord only reads it, so a new page load or a
     * reset makes in-flight history work stale.
     */
    private var historyTicket = 0

    fun showCloud() {
        _ui.value = _ui.value.copy(section = "cloud")
    }

    fun showDocs() {
        _ui.value = _ui.value.copy(section = "docs")
    }

    fun open(id: String) {
        // Unknown ids are ignored. stop() comes before clearDocs() so a running conversion cannot
        // write into the new page.
        if (docTool(id) == null) return
        stop()
        clearDocs()
        _ui.value = _ui.value.copy(section = "docs", page = id, info = "", error = "")
    }

    fun back() {
        stop()
        clearDocs()
        // loading is cleared here because stop() orphaned any running job, and that job's finish
        // or fail will no longer reset it.
        _ui.value = _ui.value.copy(page = "", info = "", error = "", loading = false)
    }

    fun reset() {
        stop()
        // Also invalidates history loads and record saves in flight before the whole state is
        // replaced with defaults.
        historyTicket++
        clearDocs()
        _ui.value = ConvertUi()
    }

    fun setUrl(value: String) {
        _ui.value = _ui.value.copy(wenkuUrl = value, error = "")
    }

    fun setFormat(value: String) {
        _ui.value = _ui.value.copy(wenkuFormat = value)
    }

    fun setPages(value: String) {
        _ui.value = _ui.value.copy(pages = value, error = "")
    }

    fun setSeparate(value: Boolean) {
        _ui.value = _ui.value.copy(separate = value)
    }

    fun setRatio(value: String) {
        _ui.value = _ui.value.copy(ratio = value)
    }

    fun setOutput(value: String) {
        _ui.value = _ui.value.copy(textOutput = value)
    }

    fun setWmMode(value: String) {
        _ui.value = _ui.value.copy(wmMode = value, error = "")
    }

    fun setWmText(value: String) {
        _ui.value = _ui.value.copy(wmText = value, error = "")
    }

    fun setAlpha(value: Int) {
        // Clamped to 0..100, so 150 is stored as 100 and -5 as 0.
        _ui.value = _ui.value.copy(alpha = value.coerceIn(0, 100))
    }

    fun addFiles(uris: List<Uri>) {
        val tool = docTool(_ui.value.page) ?: return
        if (uris.isEmpty() || _ui.value.loading) return

        // Captured without incrementing: picking files does not cancel a conversion, but a later
        // submit, open, back or reset makes this copy stale.
        val ticket = generation
        viewModelScope.launch {
            val copied = withContext(Dispatchers.IO) {
                // Each copy is wrapped on its own, so one unreadable URI does not lose the others.
                uris.map { runCatching { copyUri(it) } }
            }
            // A newer action replaced this one; drop the copies.
            if (ticket != generation) {
                copied.mapNotNull { it.getOrNull() }.forEach { it.file.delete() }
                return@launch
            }
            val ready = copied.mapNotNull { it.getOrNull() }
            if (ready.isEmpty()) {
                // When every copy failed, only the first failure's message is shown, and only if
                // it is an ApiException; an IOException gets the generic text.
                val reason = copied.first().exceptionOrNull()
                val message = (reason as? ApiException)?.message ?: "文件没有读取成功"
                _ui.value = _ui.value.copy(error = message)
                return@launch
            }
            val after = mutableListOf<LocalDoc>()
            // Multi-file tools append to the current list. Single-file tools drop the old copy and
            // delete its cache file. Example: maxFiles 3, two files held and two picked gives
            // three kept; the fourth is deleted and over shows limitMessage.
            if (tool.maxFiles > 1) after += _ui.value.files
            if (tool.maxFiles == 1) _ui.value.files.forEach { it.file.delete() }
            var over = false
            for (doc in ready) {
                if (after.size >= tool.maxFiles) {
                    doc.file.delete()
                    over = true
                } else after += doc
            }
            _ui.value = _ui.value.copy(
                files = after,
                error = if (over) tool.limitMessage else "",
                info = "",
            )
        }
    }

    fun clearFiles() {
        _ui.value.files.forEach { it.file.delete() }
        _ui.value = _ui.value.copy(files = emptyList(), error = "")
    }

    fun setMark(uri: Uri) {
        if (_ui.value.loading) return
        viewModelScope.launch {
            // There is no ticket check here. The old mark file is deleted only after the new copy
            // succeeds, so a failed pick keeps the previous mark.
            val mark = withContext(Dispatchers.IO) { runCatching { copyUri(uri) }.getOrNull() }
            if (mark == null) {
                _ui.value = _ui.value.copy(error = "文件没有读取成功")
                return@launch
            }
            _ui.value.mark?.file?.delete()
            _ui.value = _ui.value.copy(mark = mark, error = "")
        }
    }

    fun clearMark() {
        _ui.value.mark?.file?.delete()
        _ui.value = _ui.value.copy(mark = null)
    }

    fun submit() {
        val tool = docTool(_ui.value.page) ?: return
        if (_ui.value.loading) return
        // This snapshot is what the request uses, so edits made while the coroutine runs do not
        // change what is sent.
        val value = _ui.value

        if (tool.id == "wenku") {
            val urlError = wenkuUrlError(value.wenkuUrl)
            if (urlError != null) {
                _ui.value = value.copy(info = "", error = urlError)
                return
            }

            // Validation runs before the increment, so invalid input leaves a running job valid.
            // savedUri is cleared so openSaved cannot reopen the previous result.
            val ticket = ++generation
            _ui.value = value.copy(
                loading = true,
                info = busyLabel(tool),
                error = "",
                savedUri = "",
                savedMime = "",
            )
            viewModelScope.launch {
                try {
                    val payload = graph.open.downloadWenku(value.wenkuUrl.trim(), value.wenkuFormat)
                    finish(ticket, payload)
                } catch (err: ApiException) {
                    fail(ticket, err.message ?: "下载没有完成，请稍后再试")
                }
            }
            return
        }

        val names = value.files.map { it.name }
        val sizes = value.files.map { it.size }
        // The mark's size counts toward the size check only in image watermark mode.
        val markSize = if (tool.extra == "watermark" && value.wmMode == "image") {
            value.mark?.size
        } else null
        // The first non-null message wins, checked in this order: selection, pages, watermark
        // fields, total size.
        val problem = selectionError(tool, names, sizes)
            ?: pagesError(tool, value.pages)
            ?: (if (tool.extra == "watermark") watermarkError(value.wmMode, value.wmText, value.mark?.name ?: "") else null)
            ?: sizeError(sizes + listOfNotNull(markSize))
        if (problem != null) {
            _ui.value = value.copy(info = "", error = problem)
            return
        }

        val ticket = ++generation
        _ui.value = value.copy(
            loading = true,
            info = busyLabel(tool),
            error = "",
            savedUri = "",
            savedMime = "",
        )
        viewModelScope.launch {
            try {
                val source = value.files.first()
                // Sent as "1" or omitted, and the same string feeds fallbackName.
                val separate = if (value.separate) "1" else ""
                val output = if (tool.extra == "text") value.textOutput else ""
                val wordMode = tool.pdfWordMode
                // Tools with pdfWordMode send only the first file; every other tool sends all
                // files plus the options map built below.
                val result = if (wordMode != null) {
                    graph.open.convertPdfWord(source.file, source.name, source.mime, wordMode)
                } else {
                    graph.open.convertDoc(
                        tool.id,
                        value.files.map { Triple(it.file, it.name, it.mime) },
                        buildMap {
                            if (tool.extra == "pages") {
                                put("pages", value.pages.trim())
                                if (separate.isNotEmpty()) put("separate", separate)
                            }
                            if (tool.extra == "ratio") put("ratio", value.ratio)
                            if (tool.extra == "text") put("output", value.textOutput)
                            if (tool.extra == "watermark") {
                                put("mode", value.wmMode)
                                put("alpha", value.alpha.toString())
                                if (value.wmMode == "text") put("text", value.wmText.trim())
                            }
                        },
                        if (tool.extra == "watermark" && value.wmMode == "image") {
                            value.mark?.let { Triple(it.file, it.name, it.mime) }
                        } else null,
                        fallbackName(tool, source.name, output, separate),
                    )
                }
                finish(ticket, result)
            } catch (err: ApiException) {
                fail(ticket, err.message ?: "这一次没有完成，请稍后再试")
            }
        }
    }

    fun loadHistory(reset: Boolean) {
        // A reset starts at page 1 and replaces the rows; otherwise the next page is appended to
        // the rows already held.
        val page = if (reset) 1 else _ui.value.historyPage + 1
        val ticket = ++historyTicket
        viewModelScope.launch {
            _ui.value = _ui.value.copy(historyLoading = true, historyError = "")
            try {
                val result = graph.open.conversions(page)
                // Only the latest request may write, so a slower older page cannot overwrite or
                // duplicate newer rows.
                if (ticket != historyTicket) return@launch
                _ui.value = _ui.value.copy(
                    historyRows = if (reset) result.rows else _ui.value.historyRows + result.rows,
                    historyPage = result.currentPage,
                    historyLast = result.lastPage,
                    historyTotal = result.total,
                    historyLoading = false,
                )
            } catch (err: ApiException) {
                if (ticket != historyTicket) return@launch
                _ui.value = _ui.value.copy(
                    historyLoading = false,
                    historyError = err.message ?: "加载失败",
                )
            }
        }
    }

    suspend fun coverBytes(id: Long): ByteArray? = graph.open.conversionCover(id)

    suspend fun previewPage(id: Long, page: Int): DocPreview = graph.open.conversionPreview(id, page)

    suspend fun previewAudio(row: ConversionRecord): File = graph.open.downloadConversion(
        row.id,
        row.outputName.ifBlank { row.title.ifBlank { "audio.mp3" } },
    ).file

    fun openSaved() {
        val link = _ui.value.savedUri
        if (link.isBlank()) return
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(
            Uri.parse(link),
            _ui.value.savedMime.ifBlank { "*/*" },
        )
        // NEW_TASK is needed because the activity starts from the application context. The read
        // grant lets the viewer open the saved content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            getApplication<Application>().startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            _ui.value = _ui.value.copy(error = "没有能打开这个文件的应用")
        }
    }

    fun saveRecord(row: ConversionRecord) {
        // savingId allows one save at a time; a second tap while one runs is ignored.
        if (_ui.value.savingId != null) return
        // Read, not incremented: a later reset() or loadHistory() makes this save stale, and its
        // download is thrown away; the marker is still cleared so later saves can start.
        val ticket = historyTicket
        viewModelScope.launch {
            _ui.value = _ui.value.copy(savingId = row.id, historyInfo = "", historyError = "")
            try {
                val payload = graph.open.downloadConversion(
                    row.id,
                    row.outputName.ifBlank { row.title.ifBlank { "download" } },
                )
                // The download is discarded, and savingId is still cleared so later saves are not
                // blocked.
                if (ticket != historyTicket) {
                    payload.file.delete()
                    _ui.value = _ui.value.copy(savingId = null)
                    return@launch
                }
                val saved = try {
                    withContext(Dispatchers.IO) { saver.save(payload.name, payload.file, docMime(fileExt(payload.name))) }
                } finally {
                    payload.file.delete()
                }
                _ui.value = _ui.value.copy(savingId = null, historyInfo = "已保存到 $saved")
            } catch (err: ApiException) {
                if (ticket != historyTicket) {
                    _ui.value = _ui.value.copy(savingId = null)
                    return@launch
                }
                _ui.value = _ui.value.copy(
                    savingId = null,
                    historyError = err.message ?: "下载没有完成，请稍后再试",
                )
            }
        }
    }

    internal suspend fun finish(ticket: Int, payload: FilePayload) {
        // Stale results are deleted without being saved.
        if (ticket != generation) {
            payload.file.delete()
            return
        }
        try {
            // The MIME type comes from the name's extension and is kept as savedMime for
            // openSaved.
            val mime = docMime(fileExt(payload.name))
            val saved = withContext(Dispatchers.IO) { saver.saveDoc(payload.name, payload.file, mime) }
            payload.file.delete()
            // saveDoc runs on the IO dispatcher, so a newer action may have started meanwhile; the
            // file stays saved but the UI is left to that action.
            if (ticket != generation) return
            _ui.value = _ui.value.copy(
                loading = false,
                info = "已保存到 ${saved.label}",
                error = "",
                savedUri = saved.uri.toString(),
                savedMime = mime,
            )
        } catch (err: ApiException) {
            // Deleted again here because the exception may be thrown before the delete after
            // saving.
            payload.file.delete()
            fail(ticket, err.message ?: "没有保存到下载目录")
        }
    }

    internal fun fail(ticket: Int, message: String) {
        // A stale failure is ignored so it cannot end a newer job's loading state.
        if (ticket != generation) return
        _ui.value = _ui.value.copy(loading = false, info = "", error = message)
    }

    private fun stop() {
        generation++
    }

    /**
     * Deletes the cache copies first, then clears the per-document inputs; format, ratio, output,
     * watermark mode and alpha stay as they were.
     */
    private fun clearDocs() {
        _ui.value.files.forEach { it.file.delete() }
        _ui.value.mark?.file?.delete()
        _ui.value = _ui.value.copy(
            files = emptyList(),
            wenkuUrl = "",
            pages = "",
            separate = false,
            wmText = "",
            mark = null,
        )
    }

    internal fun copyUri(uri: Uri): LocalDoc {
        val resolver = getApplication<Application>().contentResolver
        // Uses only the last path segment of the display name: "a/b\\c.pdf" becomes "c.pdf". A
        // missing or blank name becomes "document".
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.takeIf { it.isNotBlank() }
            ?: "document"
        val mime = docMime(fileExt(name))
        // Each run of reserved characters becomes one underscore, so "a:?b.pdf" becomes "a_b.pdf",
        // and the result is cut to 80 characters. The unaltered name is kept in LocalDoc.
        val safeName = name.replace(Regex("[\\\\/:*?\"<>|]+"), "_").take(80)
        val dir = File(getApplication<Application>().cacheDir, "docs")
        dir.mkdirs()
        // The nanoTime prefix keeps two picks of the same file from overwriting each other.
        val target = File(dir, "${System.nanoTime()}-$safeName")
        val input = resolver.openInputStream(uri) ?: throw ApiException("文件没有读取成功")
        // A copy that fails partway is deleted, so no partial file stays in the cache.
        try {
            input.use { stream ->
                FileOutputStream(target).use { stream.copyTo(it) }
            }
        } catch (error: IOException) {
            target.delete()
            throw error
        }
        // A zero-length copy is removed and rejected with its own message.
        if (target.length() <= 0L) {
            target.delete()
            throw ApiException("文件是空的")
        }
        return LocalDoc(target, name, mime, target.length())
    }
}
