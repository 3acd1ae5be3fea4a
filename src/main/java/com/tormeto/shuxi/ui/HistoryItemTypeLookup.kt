package com.tormeto.shuxi.ui

/** Maps a list index to the content type of the item at that index. */
class HistoryItemTypeLookup(private val contentType: (HistoryRow) -> Any?, private val items: List<HistoryRow>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Throws if i lies outside the bounds of items.
        return contentType(items[i])
    }
}
