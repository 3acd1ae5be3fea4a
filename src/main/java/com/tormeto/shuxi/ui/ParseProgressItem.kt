/*
 * Shows the raw ui.value.progress string as muted text in a lazy list item, with no fallback label
 * when it is blank.
 */
package com.tormeto.shuxi.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

internal class ParseProgressItem(
    private val ui: State<ParseUi>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            Text(ui.value.progress, color = Desk.muted, fontSize = 14.sp)
        }
    }
}
