/*
 * Shows the current ParseUi error text at 14sp in the danger colour inside a lazy list, and
 * recomposes when that state changes.
 */
package com.tormeto.shuxi.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

// 错误提示条。
@Composable
fun LazyItemScope.ParseErrorItem(ui: State<ParseUi>) {
    Text(text = ui.value.error, color = Desk.danger, fontSize = 14.sp)
}
