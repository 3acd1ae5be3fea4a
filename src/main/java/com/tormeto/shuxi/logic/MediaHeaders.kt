package com.tormeto.shuxi.logic

/**
 * 请求媒体时使用的 User-Agent / Referer。
 */
data class MediaHeaders(val userAgent: String?, val referer: String?)
