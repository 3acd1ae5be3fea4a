/*
 * Renders a full-width button at the list's end that calls load(reset = false), unlike the
 * header's refresh, which passes reset = true.
 */
package com.tormeto.shuxi.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

private class LoadMoreItem(
    private val model: HistoryViewModel,
    private val uiState: State<HistoryUi>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // While loading, the label changes and the button is disabled, so repeated taps cannot
        // start more loads.
        DeskGhost(
            text = if (uiState.value.loading) "正在加载…" else "加载更多",
            onClick = { model.load(reset = false) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !uiState.value.loading,
        )
    }
}
