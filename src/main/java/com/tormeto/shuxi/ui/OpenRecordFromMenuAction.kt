/*
 * Opens the row through the model with the reuse callback, the same call as OpenRecordAction.
 */
package com.tormeto.shuxi.ui

internal class OpenRecordFromMenuAction(
    private val model: HistoryViewModel,
    private val row: HistoryRow,
    private val onReuse: (String) -> Unit,
) {
    operator fun invoke() = model.open(row, onReuse)
}
