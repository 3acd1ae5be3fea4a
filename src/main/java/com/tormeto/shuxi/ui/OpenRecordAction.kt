/*
 * Opens a history row through the model and passes the reuse callback along.
 */
package com.tormeto.shuxi.ui

internal class OpenRecordAction(
    private val model: HistoryViewModel,
    private val row: HistoryRow,
    private val onReuse: (String) -> Unit,
) {
    operator fun invoke() = model.open(row, onReuse)
}
