package com.tormeto.shuxi.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp

/** Provides content for a lazy item of type [HistoryRow].
 *
 * It is backed using a surface with rounded corners.
 *
 * @param scope receiver scope of the lazy item.
 * @param index position of the item in the lazy list.
 * @param items backing list of items.
 * @param model data source for the list.
 * @param onReuse what to do when the item is reused.
 */
@Composable
fun HistoryItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<HistoryRow>?,
    model: HistoryViewModel,
    onReuse: (HistoryRow) -> Unit,
    clipboard: ClipboardManager,
    pendingDelete: MutableState<HistoryRow?>,
) {
    // The list must be non-null and contain index; a null list or an out-of-range index throws
    // rather than rendering an empty row.
    val item = items!![index]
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
