package com.tormeto.shuxi.download

/**
 * One save as shown to the user: text is the current step, done/failed mark the end state.
 */
data class SaveProgress(
    val id: String,
    val title: String,
    val text: String,
    val done: Boolean = false,
    val failed: Boolean = false,
)
