/*
 * Marks a history row as awaiting deletion by storing it in shared mutable state.
 */
package com.tormeto.shuxi.ui

import androidx.compose.runtime.MutableState

internal class DeleteRequestAction(
    private val row: HistoryRow,
    private val pendingDelete: MutableState<HistoryRow?>,
) {
    operator fun invoke() {
        pendingDelete.value = row
    }
}
