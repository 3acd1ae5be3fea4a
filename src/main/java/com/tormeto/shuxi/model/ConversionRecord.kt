/*
 * Holds one conversion entry; all properties default to zero, false or empty strings, so it builds
 * with no arguments.
 */
package com.tormeto.shuxi.model

data class ConversionRecord(
    val id: Long = 0,
    val tool: String = "",
    val toolName: String = "",
    val title: String = "",
    val status: String = "",
    val errorMessage: String = "",
    val outputName: String = "",
    val downloadable: Boolean = false,
    val hasCover: Boolean = false,
    val preview: String = "",
    val createdAt: String = "",
)
