/*
 * Draws one entry of the batch list as a bordered card, reading its row from the ParseUi state by
 * position so the card recomposes whenever that state changes. Button clicks go back to
 * ParseViewModel: the extract-all action passes only the row's url, while the view action passes
 * the whole row.
 */
package com.tormeto.shuxi.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 批量列表中的一行：标题与状态；
// choice 显示「提取全部」按钮，done 显示「查看」按钮。
@Composable
fun LazyItemScope.BatchItem(index: Int, ui: State<ParseUi>, model: ParseViewModel) {
    // The index must lie within ui.value.batch.
    val row = ui.value.batch[index]
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(6.dp),
        color = Desk.soft,
        border = BorderStroke(1.dp, Desk.line),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // weight(1f) gives the text column all the width the button leaves, so a long title is
            // ellipsized instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(row.title.ifBlank { row.url }, fontWeight = FontWeight.SemiBold, color = Desk.text,
                     maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(batchStatus(row), color = Desk.muted, fontSize = 12.sp)
            }
            // Status is matched as exact strings, so any other value leaves the row without a
            // button.
            if (row.status == "choice") {
                DeskGhost("提取全部", onClick = { model.parseBatchAll(row.url) })
            }
            if (row.status == "done") {
                DeskGhost("查看", onClick = { model.openBatch(row) })
            }
        }
    }
}
