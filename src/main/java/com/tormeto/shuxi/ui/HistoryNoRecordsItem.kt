/*
 * Shows the history list's empty-state message, worded according to the current platform filter.
 */
package com.tormeto.shuxi.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

private class HistoryNoRecordsItem(
    private val uiState: State<HistoryUi>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(
            text = if (uiState.value.platform == "all") {
                "还没有解析记录。完成一次提取后，会显示在这里。"
            } else {
                "暂无相关信息~"
            },
            color = Desk.muted,
            fontSize = 14.sp,
        )
    }
}
