package com.tormeto.shuxi.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter

/** Provides content for a lazy item of type [HistoryRow].
 *
 * It is backed using a surface with rounded corners.
 *
 * @param scope receiver scope of the lazy item.
 * @param index position of the item in the lazy list.
 * @param items backing list of items.
 * @param model data source for the list.
 * @param onReuse called with a record's source URL to extract it again.
 */
@Composable
fun HistoryItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<HistoryRow>,
    model: HistoryViewModel,
    onReuse: (String) -> Unit,
    clipboard: ClipboardManager,
    pendingDelete: MutableState<HistoryRow?>,
) {
    // An out-of-range index throws rather than rendering an empty row.
    val item = items[index]
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = Desk.soft,
        border = BorderStroke(1.dp, Desk.line),
    ) {
        // The same pendingDelete holder is passed to every row unchanged, so all entries share one
        // state object.
        HistoryEntryContent(model, item, onReuse, clipboard, pendingDelete)
    }
}

/**
 * One record: cover (tap to open), title and meta line, and a menu with open, copy link,
 * re-extract and delete.
 */
@Composable
fun HistoryEntryContent(
    model: HistoryViewModel,
    row: HistoryRow,
    onReuse: (String) -> Unit,
    clipboard: ClipboardManager,
    pendingDelete: MutableState<HistoryRow?>,
) {
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(64.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFF111111))
                .clickable { OpenRecordAction(model, row, onReuse)() },
            contentAlignment = Alignment.Center,
        ) {
            if (row.cover.isNotBlank()) {
                Image(
                    painter = rememberAsyncImagePainter(row.cover),
                    contentDescription = row.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(row.typeLabel, color = Color.White, fontSize = 12.sp)
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(row.title, color = Desk.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(row.meta, color = Desk.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Box {
            DeskGhost("更多", onClick = { menu = true })
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { Text("打开") }, onClick = { menu = false; OpenRecordFromMenuAction(model, row, onReuse)() })
                DropdownMenuItem(text = { Text("复制链接") }, onClick = { menu = false; CopySourceUrlAction(clipboard, row)() })
                DropdownMenuItem(text = { Text("重新提取") }, onClick = { menu = false; ReuseSourceUrlAction(onReuse, row)() })
                DropdownMenuItem(text = { Text("删除", color = Desk.danger) }, onClick = { menu = false; DeleteRequestAction(row, pendingDelete)() })
            }
        }
    }
}
