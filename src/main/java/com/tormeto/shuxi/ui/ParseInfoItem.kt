/*
 * Shows ui.value.info as green status text in a lazy list item, recomposing whenever the ParseUi
 * State changes.
 */
package com.tormeto.shuxi.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

internal class ParseInfoItem(
    private val ui: State<ParseUi>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            Text(ui.value.info, color = Desk.ok, fontSize = 14.sp)
        }
    }
}
