/*
 * Turns pasted share text into parse results and hands the chosen media items to the download
 * queue and its foreground service. All screen state lives in one immutable ParseUi inside a
 * MutableStateFlow, and each step copies only the fields it changes. A single link goes through
 * start, parseOne (which may switch to polling a background task), apply and refreshQuota. Several
 * links go through runBatch, which fills BatchRow entries via updateRow; openBatch and
 * parseBatchAll act on those rows later. save and saveSelected read the result set by apply, so
 * they do nothing until one exists.
 */
package com.tormeto.shuxi.ui

import android.app.Application
import android.content.Intent

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.tormeto.shuxi.ShuxiApp
import com.tormeto.shuxi.data.ApiException
import com.tormeto.shuxi.download.DownloadQueue
import com.tormeto.shuxi.download.DownloadService
import com.tormeto.shuxi.download.SaveProgress
import com.tormeto.shuxi.download.SaveRequest
import com.tormeto.shuxi.logic.collectItems
import com.tormeto.shuxi.logic.extractShareUrls
import com.tormeto.shuxi.logic.guessFileName
import com.tormeto.shuxi.logic.shouldAsync
import com.tormeto.shuxi.model.MediaItem
import com.tormeto.shuxi.model.ParseResult

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ParseViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast needs the Application to be ShuxiApp; with any other Application, building this
     * ViewModel throws ClassCastException.
     */
    private val graph = (app as ShuxiApp).graph
    private val _ui = MutableStateFlow(ParseUi())
    val ui: StateFlow<ParseUi> = _ui.asStateFlow()
    val saves: StateFlow<List<SaveProgress>> = DownloadQueue.items

    /**
     * Holds the job started by start or runBatch, and each of them cancels it first. parseBatchAll
     * never stores its job here, so a new start does not cancel it.
     */
    private var task: Job? = null

    fun setInput(value: String) = _ui.update { it.copy(input = value) }
    fun setQuality(index: Int) = _ui.update { it.copy(qualityIndex = index) }
    /**
     * A missing id counts as false, so the first toggle on an empty map stores true.
     */
    fun toggle(id: String) = _ui.update { state ->
        state.copy(selected = state.selected + (id to !(state.selected[id] ?: false)))
    }

    fun start(modeOverride: String? = null, cursor: String? = null) {
        val plan = extractShareUrls(_ui.value.input)
        if (plan.urls.isEmpty()) {
            _ui.update { it.copy(error = "请先粘贴要提取的链接") }
            return
        }
        // Passing a mode or cursor forces the single-link path, and only the first extracted URL
        // is parsed.
        if (plan.urls.size > 1 && modeOverride == null && cursor == null) {
            runBatch(plan.urls, plan.truncated)
            return
        }
        task?.cancel()
        task = viewModelScope.launch {
            val url = plan.urls.first()
            // Clears any earlier result and batch rows before parsing, so a failure leaves an
            // empty result rather than a stale one.
            _ui.update { it.copy(loading = true, error = "", info = if (plan.truncated) "一次最多提取 10 条，已保留前 10 条" else "", progress = "", result = null, batch = emptyList()) }
            try {
                // The whole input is sent as the message text. Polling updates are copied into
                // both info and progress.
                val result = parseOne(url, modeOverride, cursor, _ui.value.input) { text ->
                    _ui.update { it.copy(info = text, progress = text) }
                }
                apply(result)
                refreshQuota()
            } catch (err: ApiException) {
                _ui.update { it.copy(error = err.message ?: "提取失败，请稍后重试") }
            } finally {
                _ui.update { it.copy(loading = false, progress = "") }
            }
        }
    }

    fun openBatch(row: BatchRow) {
        // Rows with no result yet, such as running or failed ones, are ignored.
        val result = row.result ?: return
        apply(result)
        _ui.update { it.copy(info = result.title.ifBlank { "已打开这条内容" }) }
    }

    /**
     * Parses the row again in mode "all", with the URL itself as the message text. On success the
     * result is also applied to the main view.
     */
    fun parseBatchAll(url: String) {
        viewModelScope.launch {
            updateRow(url) { it.copy(status = "running", error = "") }
            try {
                val result = parseOne(url, "all", null, url) {}
                updateRow(url) { it.copy(status = "done", title = result.title, count = collectItems(result).size, result = result) }
                apply(result)
                refreshQuota()
            } catch (err: ApiException) {
                updateRow(url) { it.copy(status = "failed", error = err.message ?: "提取失败，请稍后重试") }
            }
        }
    }

    fun save(item: MediaItem, index: Int) {
        val result = _ui.value.result ?: return
        enqueue(item, index, result.foreignDownload, result.playToken)
    }

    fun saveSelected() {
        val state = _ui.value
        val result = state.result ?: return
        // Items count as selected unless explicitly marked false. For example, with selected = {a:
        // false} and items a, b, only b is enqueued, with index 0, because the index is its
        // position in the filtered list.
        val items = collectItems(result, state.qualityIndex).filter { state.selected[it.id] != false }
        if (items.isEmpty()) {
            _ui.update { it.copy(error = "先勾选要保存的文件") }
            return
        }
        items.forEachIndexed { index, item -> enqueue(item, index, result.foreignDownload, result.playToken) }
    }

    private fun enqueue(item: MediaItem, index: Int, foreign: Boolean, playToken: String) {
        DownloadQueue.enqueue(
            SaveRequest(
                id = item.id + "-" + System.nanoTime(),
                title = item.title,
                url = item.url,
                fileName = guessFileName(item, index),
                kind = item.kind,
                foreign = foreign,
                playToken = playToken,
            )
        )
        val context = getApplication<Application>()
        // The service is started once per enqueued item, so saving three items issues three start
        // calls.
        ContextCompat.startForegroundService(context, Intent(context, DownloadService::class.java))
        _ui.update { it.copy(error = "", info = "正在保存，通知里能看到进度") }
    }

    private fun runBatch(urls: List<String>, truncated: Boolean) {
        task?.cancel()
        task = viewModelScope.launch {
            _ui.update {
                it.copy(
                    loading = true,
                    error = "",
                    info = "准备提取 " + urls.size + " 条链接" + if (truncated) "，已保留前 10 条" else "",
                    result = null,
                    batch = urls.map { url -> BatchRow(url) },
                )
            }
            try {
                coroutineScope {
                    // ArrayDeque is not thread-safe, so every removal below is done under a lock
                    // on the queue itself.
                    val queue = ArrayDeque(urls)
                    // Two workers drain the shared queue concurrently.
                    val workers = List(2) {
                        async {
                            while (true) {
                                // An empty queue yields null, and the elvis break then ends this
                                // worker.
                                val url = synchronized(queue) { if (queue.isEmpty()) null else queue.removeFirst() } ?: break
                                updateRow(url) { it.copy(status = "running") }
                                try {
                                    val result = parseOne(url, null, null, url) { text ->
                                        _ui.update { it.copy(progress = text) }
                                    }
                                    // Rows that need a range choice get status "choice" and no
                                    // count. They are counted neither as done nor as failed in the
                                    // summary.
                                    if (result.requiresChoice) {
                                        updateRow(url) { it.copy(status = "choice", title = result.title, result = result) }
                                    } else {
                                        updateRow(url) { it.copy(status = "done", title = result.title, count = collectItems(result).size, result = result) }
                                    }
                                } catch (err: ApiException) {
                                    updateRow(url) { it.copy(status = "failed", error = err.message ?: "提取失败，请稍后重试") }
                                }
                            }
                        }
                    }
                    // await rethrows any non-ApiException raised by a worker, and coroutineScope
                    // then cancels the other worker.
                    for (worker in workers) worker.await()
                }
                // The summary is built from the final row statuses. With 5 rows, 3 done, 1 failed
                // and 1 choice, it reports 3 successes and 1 failure.
                val rows = _ui.value.batch
                val done = rows.count { it.status == "done" }
                val failed = rows.count { it.status == "failed" }
                _ui.update { it.copy(info = "批量提取结束：成功 $done 条" + if (failed > 0) "，失败 $failed 条" else "") }
                refreshQuota()
            } finally {
                _ui.update { it.copy(loading = false, progress = "") }
            }
        }
    }

    internal suspend fun parseOne(
        url: String,
        modeOverride: String?,
        cursor: String?,
        messageText: String,
        onTask: (String) -> Unit,
    ): ParseResult {
        // The message text sent is the full input for a single parse and the bare URL in batch
        // mode.
        val isAsync = shouldAsync(url, modeOverride)
        val result = graph.open.parse(
            url = url,
            mode = modeOverride,
            cursor = cursor,
            text = messageText,
            async = isAsync,
        )
        // Returns at once when the call was synchronous, no task id came back, or the task already
        // completed. Otherwise it polls by task id.
        if (!isAsync || result.taskId.isBlank() || result.status == "completed") return result
        onTask("正在提取，请稍候…")
        return poll(result.taskId, onTask)
    }

    private suspend fun poll(taskId: String, onTask: (String) -> Unit): ParseResult {
        // Five-minute limit; with the 2500 ms delay between polls, that allows roughly 120 polls.
        val deadline = System.currentTimeMillis() + 5 * 60 * 1000
        while (System.currentTimeMillis() < deadline) {
            val result = graph.open.poll(taskId)
            if (result.status == "completed") return result
            if (result.status == "failed") throw ApiException(result.error.ifBlank { "提取失败，请稍后重试" })
            // With completed = 3 and total = 8 the message shows 3/8. A zero total falls back to
            // the generic text.
            onTask(if (result.total > 0) "正在提取 " + result.completed + "/" + result.total else "正在提取…")
            delay(2500)
        }
        throw ApiException("提取时间较长，请稍后重试")
    }

    internal fun apply(result: ParseResult) {
        // A result that needs a choice keeps no selection. Its info text depends on hasMore and
        // reports pageCount.
        if (result.requiresChoice) {
            _ui.update {
                it.copy(
                    result = result,
                    qualityIndex = 0,
                    selected = emptyMap(),
                    error = "",
                    info = if (result.hasMore) "已找到 " + result.pageCount + " 条内容，选择要提取的范围" else "这是一个合集，共 " + result.pageCount + " 条",
                )
            }
            return
        }
        // Every collected item starts selected. Items that share an id collapse into one map
        // entry.
        val selected = collectItems(result).associate { it.id to true }
        _ui.update {
            it.copy(
                result = result,
                qualityIndex = 0,
                selected = selected,
                error = "",
                info = "提取完成，可以选择保存",
            )
        }
    }

    internal fun updateRow(url: String, block: (BatchRow) -> BatchRow) {
        // Rows are matched by URL, so duplicate URLs in a batch would all receive the same update.
        _ui.update { state -> state.copy(batch = state.batch.map { if (it.url == url) block(it) else it }) }
    }

    internal suspend fun refreshQuota() {
        // Any failure of the quota call is swallowed, as is a null quota, and in those cases no
        // event is emitted.
        val quota = runCatching { graph.open.quota() }.getOrNull() ?: return
        graph.events.quotaChanged.emit(quota)
    }
}
