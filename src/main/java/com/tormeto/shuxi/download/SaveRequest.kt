/*
 * Seven read-only fields, six strings and one Boolean, with value equality over all of them.
 */
package com.tormeto.shuxi.download

data class SaveRequest(
    val id: String,
    val title: String,
    val url: String,
    val fileName: String,
    val kind: String,
    val foreign: Boolean,
    val playToken: String,
)
