/*
 * Pairs one history entry's display strings with its underlying ParseRecord and source URL.
 */
package com.tormeto.shuxi.ui

import com.tormeto.shuxi.model.ParseRecord

data class HistoryRow(
    val id: Long,
    val title: String,
    val meta: String,
    val typeLabel: String,
    val platformLine: String,
    val timeLabel: String,
    val cover: String,
    val sourceUrl: String,
    val record: ParseRecord,
)
