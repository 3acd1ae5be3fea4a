/*
 * Builds the body of a preview dialog for one conversion record: a one-line title, then an audio
 * player or a page viewer, then a close button. The loaders arrive as suspend callbacks and are
 * handed straight to the chosen preview.
 */
package com.tormeto.shuxi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.tormeto.shuxi.model.ConversionRecord
import com.tormeto.shuxi.model.DocPreview
import java.io.File

@Composable
private fun ResultPreviewDialogContent(
    row: ConversionRecord,
    loadAudio: suspend (ConversionRecord) -> File,
    loadPage: suspend (Long, Int) -> DocPreview,
    onClose: () -> Unit,
) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title falls back from the record's title to its tool name, then to a label picked by
        // preview kind, so a record with both blank still gets a heading.
        Text(
            row.title.ifBlank { row.toolName.ifBlank { if (row.preview == "audio") "播放" else "预览" } },
            color = Desk.text,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        // Only the exact value "audio" selects the player; any other value, including blank, goes
        // to the page viewer.
        if (row.preview == "audio") {
            AudioPreview(record = row, loadAudio = loadAudio)
        } else {
            PagePreview(record = row, loadPage = loadPage)
        }
        DeskGhost("关闭", onClose)
    }
}
