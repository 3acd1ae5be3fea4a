/*
 * Holds one page of ConversionRecord rows; with no arguments it is an empty first page of one,
 * with a total of zero.
 */
package com.tormeto.shuxi.model

data class ConversionPage(
    val currentPage: Int = 1,
    val lastPage: Int = 1,
    val total: Int = 0,
    val rows: List<ConversionRecord> = emptyList(),
)
