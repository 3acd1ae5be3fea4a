/*
 * Process-wide hub for save requests. enqueue publishes a waiting entry to items and hands the
 * request to an unbounded channel that a consumer receives from. update replaces an entry's status
 * by id, so items holds one entry per id, with the latest change last.
 */
package com.tormeto.shuxi.download

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object DownloadQueue {
    /**
     * Unlimited capacity means trySend in enqueue never fails for lack of room.
     */
    val incoming = Channel<SaveRequest>(Channel.UNLIMITED)
    private val _items = MutableStateFlow<List<SaveProgress>>(emptyList())
    val items: StateFlow<List<SaveProgress>> = _items.asStateFlow()

    fun enqueue(request: SaveRequest) {
        upsert(SaveProgress(request.id, request.title, "等待保存"))
        incoming.trySend(request)
    }

    fun update(id: String, title: String, text: String, done: Boolean = false, failed: Boolean = false) = upsert(SaveProgress(id, title, text, done, failed))

    private fun upsert(item: SaveProgress) {
        // The update function retries atomically, so concurrent upserts don't overwrite each
        // other.
        _items.update { list -> list.filterNot { it.id == item.id } + item }
    }
}
