package com.tormeto.shuxi.ui

// Default content type for lazy items: none.
private object HistoryItemsContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
