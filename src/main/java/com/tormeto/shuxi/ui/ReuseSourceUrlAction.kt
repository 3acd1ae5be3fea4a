/*
 * Hands the row's source URL to the reuse callback when invoked.
 */
package com.tormeto.shuxi.ui

internal class ReuseSourceUrlAction(
    private val onReuse: (String) -> Unit,
    private val row: HistoryRow,
) {
    operator fun invoke() = onReuse(row.sourceUrl)
}
