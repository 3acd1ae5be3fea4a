/*
 * Draws the history header card with a title, a subtitle, the platform filter, the record count
 * beside a refresh button, and any info or error message. Every value comes from the HistoryUi
 * state. User actions go back to HistoryViewModel through setPlatform and load(reset = true).
 */
package com.tormeto.shuxi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class HistoryPageCardContent(
    private val model: HistoryViewModel,
    private val uiState: State<HistoryUi>,
) {
    @Composable
    operator fun invoke(pageCardScope: ColumnScope) {
        Text("使用记录", color = Desk.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(
            text = "最近的提取结果。点封面打开，链接失效时再重新提取。",
            color = Desk.muted,
            fontSize = 14.sp,
        )

        val platform = uiState.value.platform
        // remember keyed on model keeps the same bound reference across recompositions, so the
        // filter gets a stable callback until the model changes.
        val onSelect: (String) -> Unit = remember(model) { model::setPlatform }

        RecordPlatformFilter(
            selected = platform,
            onSelect = onSelect,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A total of zero or less shows the no-records label instead of the count.
            Text(
                text = if (uiState.value.total > 0) "共 ${uiState.value.total} 条" else "暂无记录",
                color = Desk.muted,
                fontSize = 14.sp,
            )
            // The refreshing label appears only while loading with no rows yet; the button is
            // disabled during any load, so a second load cannot start from here.
            DeskGhost(
                text = if (uiState.value.loading && uiState.value.rows.isEmpty()) "刷新中…" else "刷新",
                onClick = { model.load(reset = true) },
                enabled = !uiState.value.loading,
            )
        }

        // Info and error lines appear only when their text is non-blank, and both can show at
        // once.
        if (uiState.value.info.isNotBlank()) {
            Text(uiState.value.info, color = Desk.ok, fontSize = 14.sp)
        }
        if (uiState.value.error.isNotBlank()) {
            Text(uiState.value.error, color = Desk.danger, fontSize = 14.sp)
        }
    }
}
