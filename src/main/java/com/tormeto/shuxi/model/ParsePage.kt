/*
 * Holds a list of ParseRecord items plus currentPage, lastPage and total, all required.
 */
package com.tormeto.shuxi.model

data class ParsePage(
    val currentPage: Int,
    val lastPage: Int,
    val total: Int,
    val data: List<ParseRecord>,
)
