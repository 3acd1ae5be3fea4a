/*
 * Lenient JSON Long read: numbers convert, trimmed numeric strings parse, and anything else,
 * missing or null gives 0.
 */
package com.tormeto.shuxi.data

import org.json.JSONObject

// 读 Long：兼容数字或字符串，缺省 0（宽容默认）。
internal fun JSONObject.jsonLong(key: String): Long {
    if (!has(key) || isNull(key)) return 0L
    return when (val v = get(key)) {
        is Number -> v.toLong()
        is String -> v.trim().toLongOrNull() ?: 0L
        else -> 0L
    }
}
