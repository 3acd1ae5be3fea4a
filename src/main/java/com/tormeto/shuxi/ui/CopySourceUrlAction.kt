/*
 * Copies a history row's source URL to the Compose clipboard as annotated text when invoked.
 */
package com.tormeto.shuxi.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopySourceUrlAction(
    private val clipboard: ClipboardManager,
    private val row: HistoryRow,
) {
    operator fun invoke() =
        clipboard.setText(AnnotatedString(row.sourceUrl))
}
