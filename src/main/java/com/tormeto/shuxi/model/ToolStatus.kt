/*
 * Holds one task's status record, with any audio results; every field defaults to an empty string
 * or list.
 */
package com.tormeto.shuxi.model

data class ToolStatus(
    val taskId: String = "",
    val status: String = "",
    val url: String = "",
    val error: String = "",
    val stage: String = "",
    val text: String = "",
    val results: List<AudioResult> = emptyList()
)
