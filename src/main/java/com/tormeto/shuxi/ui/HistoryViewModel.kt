/*
 * Drives the parse-history screen by paging records through graph.open, mapping each to a
 * HistoryRow and publishing everything as one HistoryUi state flow. Every load carries an
 * increasing sequence number, and only the newest load may write its results. Changing the
 * platform clears the paging fields and then reloads. Opening a row either rebuilds a result
 * locally for preview and per-item selection, or returns its URL. Saving puts requests on the
 * shared DownloadQueue and starts DownloadService to process them.
 */
package com.tormeto.shuxi.ui

import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tormeto.shuxi.AppGraph
import com.tormeto.shuxi.ShuxiApp
import com.tormeto.shuxi.data.ApiException
import com.tormeto.shuxi.download.DownloadQueue
import com.tormeto.shuxi.download.DownloadService
import com.tormeto.shuxi.download.SaveProgress
import com.tormeto.shuxi.download.SaveRequest
import com.tormeto.shuxi.logic.collectItems
import com.tormeto.shuxi.logic.contentLabel
import com.tormeto.shuxi.logic.formatRecordTime
import com.tormeto.shuxi.logic.guessFileName
import com.tormeto.shuxi.logic.recordHasMedia
import com.tormeto.shuxi.logic.recordToParseResult
import com.tormeto.shuxi.logic.resolvePlatform
import com.tormeto.shuxi.logic.stripAudioSuffix
import com.tormeto.shuxi.model.MediaItem
import com.tormeto.shuxi.model.ParseRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Parse-history browser. Records are loaded page by page per platform; opening a record
 * rebuilds its result from stored snapshot media when present, otherwise the stored URL is
 * handed back to the caller. Saves go through the download queue.
 */
class HistoryViewModel(app: Application) : AndroidViewModel(app) {

    private val graph: AppGraph = (app as ShuxiApp).graph

    private val _ui = MutableStateFlow(HistoryUi())
    val ui: StateFlow<HistoryUi> = _ui.asStateFlow()

    val saves: StateFlow<List<SaveProgress>> = DownloadQueue.items

    /**
     * Incremented by each load; any response or error whose captured value differs is discarded,
     * so a slow page for an earlier platform cannot overwrite newer rows.
     */
    private var loadSeq = 0

    init {
        load(reset = true)
    }

    fun setPlatform(key: String) {
        if (key == _ui.value.platform) return
        _ui.update { it.copy(platform = key, rows = emptyList(), page = 1, lastPage = 1,
            total = 0, error = "", active = null, loading = true) }
        load(reset = true)
    }

    fun load(reset: Boolean) {
        val s = _ui.value
        val next = if (reset) 1 else s.page + 1
        // Paging past lastPage does nothing; with the initial page 1 and lastPage 1, load(false)
        // asks for page 2 and returns at once.
        if (!reset && next > s.lastPage) return
        val platform = s.platform
        // The sequence and platform are captured together before launching, so the request and its
        // staleness check refer to the same load.
        val seq = ++loadSeq
        viewModelScope.launch {
            _ui.update { it.copy(loading = true, error = "") }
            try {
                val page = graph.open.records(next, platform = platform)
                // An early check skips mapping for stale pages; the update below checks again
                // because another load may start while rows are mapped.
                if (seq != loadSeq) return@launch
                val rows = page.data.map(::toRow)
                _ui.update {
                    // A newer load may have started meanwhile; leave its state untouched.
                    if (seq != loadSeq) it
                    else it.copy(rows = if (reset) rows else it.rows + rows, page = page.currentPage,
                        lastPage = page.lastPage, total = page.total, loading = false)
                }
            } catch (e: ApiException) {
                // Stale failures are dropped as well, so an error from an abandoned load never
                // shows.
                if (seq != loadSeq) return@launch
                _ui.update { it.copy(loading = false, error = e.message ?: "记录加载失败") }
            }
        }
    }

    /**
     * Reconstructs from stored snapshots when present; records without snapshot media
     * return the stored URL through [onReuse].
     */
    fun open(row: HistoryRow, onReuse: (String) -> Unit) {
        // Both branches return without touching active, so a result already open stays shown.
        if (!recordHasMedia(row.record)) {
            if (row.sourceUrl.isBlank()) {
                _ui.update { it.copy(error = "记录无效") }
            } else {
                onReuse(row.sourceUrl)
            }
            return
        }
        val result = recordToParseResult(row.record)
        _ui.update {
            // Quality resets to 0, and every item of the rebuilt result starts selected.
            it.copy(active = result, qualityIndex = 0, error = "", info = "",
                selected = collectItems(result).associate { m -> m.id to true })
        }
    }

    fun closeActive() {
        _ui.update { it.copy(active = null) }
    }

    fun setQuality(index: Int) = _ui.update { it.copy(qualityIndex = index) }

    fun toggle(id: String) {
        // A missing id counts as false here, so the first toggle selects it; saveSelected instead
        // treats missing ids as selected.
        _ui.update { it.copy(selected = it.selected + (id to !(it.selected[id] ?: false))) }
    }

    fun remove(row: HistoryRow) {
        viewModelScope.launch {
            try {
                graph.open.deleteRecord(row.id)
                // The row is removed locally only after the server delete succeeds; total and
                // paging fields are left as they were.
                _ui.update { it.copy(rows = it.rows.filterNot { r -> r.id == row.id }, error = "", info = "已删除") }
            } catch (e: ApiException) {
                _ui.update { it.copy(error = e.message ?: "删除失败") }
            }
        }
    }

    fun save(item: MediaItem, index: Int) {
        // Without an active result nothing is queued, because each request needs its
        // foreignDownload and playToken.
        val active = _ui.value.active ?: return
        // The id adds System.nanoTime(), so saving the same item twice creates two separate queue
        // entries.
        DownloadQueue.enqueue(
            SaveRequest(
                "history-${item.id}-${System.nanoTime()}",
                item.title,
                item.url,
                guessFileName(item, index),
                item.kind,
                active.foreignDownload,
                active.playToken,
            )
        )
        val app = getApplication<Application>()
        // Runs after every enqueue; ContextCompat calls startForegroundService on Android 8 and
        // later and startService on earlier versions.
        ContextCompat.startForegroundService(
            app, Intent(app, DownloadService::class.java)
        )
        _ui.update { it.copy(error = "", info = "正在保存，通知里能看到进度") }
    }

    fun saveSelected() {
        val s = _ui.value
        val active = s.active ?: return
        // The index counts only kept items: with A, B and C where B is deselected, A is saved with
        // index 0 and C with index 1.
        collectItems(active, s.qualityIndex).filter { s.selected[it.id] != false }
            .forEachIndexed { i, item -> save(item, i) }
    }

    private fun toRow(record: ParseRecord): HistoryRow {
        // The stripped URL feeds both platform resolution and the row's sourceUrl, which open
        // later hands to onReuse.
        val url = stripAudioSuffix(record.url)
        val site = resolvePlatform(record.host, url)
        val typeLabel = contentLabel(record.contentType)
        // A blank title becomes "site · type", the timestamp falls back from updatedAt to
        // createdAt, and a missing thumbnail falls back to the first gallery image or an empty
        // string.
        val title = record.title.trim().ifBlank { "$site · $typeLabel" }
        val stamp = record.updatedAt.ifBlank { record.createdAt }
        val time = formatRecordTime(stamp)
        return HistoryRow(
            record.id,
            title,
            "$site · $typeLabel · $time",
            typeLabel,
            "$site · ${record.host.ifBlank { "未知来源" }}",
            time,
            record.imageUrl.ifBlank { record.galleryImages.firstOrNull().orEmpty() },
            url,
            record,
        )
    }
}
