/*
 * Renders the history list's header as a lazy item by wrapping the page card content in a
 * PageCard.
 */
package com.tormeto.shuxi.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class HistoryHeaderItem(
    private val model: HistoryViewModel,
    private val uiState: State<HistoryUi>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        PageCard {
            // The content object is built, then invoked with the card's receiver scope.
            HistoryPageCardContent(model, uiState)(this)
        }
    }
}
