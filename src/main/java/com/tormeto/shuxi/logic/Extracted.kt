/*
 * Holds a list of URL strings and a truncated flag, compared by value.
 */
package com.tormeto.shuxi.logic

data class Extracted(val urls: List<String>, val truncated: Boolean)
