/*
 * Pairs a text label with a Float ratio that may be null.
 */
package com.tormeto.shuxi.logic

data class DownloadProgress(val ratio: Float?, val label: String)
