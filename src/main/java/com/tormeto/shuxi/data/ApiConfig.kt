/*
 * Builds the account and open service URLs from two base addresses, plus the open service's media
 * proxy links for download and preview. Both bases can be overridden through JVM system
 * properties.
 */
package com.tormeto.shuxi.data

import java.net.URLEncoder

/** Endpoints and fixed values. */
object ApiConfig {
    /**
     * The system property wins when set; otherwise the built-in default base is used.
     */
    val accountBase = System.getProperty("shuxi.accountBase") ?: "https://account.example/api"
    val openBase = System.getProperty("shuxi.openBase") ?: "https://open.example"

    fun open(path: String): String = openBase.join(path)
    fun account(path: String): String = accountBase.join(path)

    /** Same-origin proxied media — attachment=1 makes it a file. */
    fun downloadProxy(playToken: String, foreign: Boolean): String = proxyUrl(playToken, foreign, forDownload = true, stream = false)

    /** Same proxy without attachment=1, with stream=1. */
    fun previewStream(playToken: String, foreign: Boolean): String = proxyUrl(playToken, foreign, forDownload = false, stream = true)

    /**
     * For playToken "a b", foreign true and download, this gives
     * "<openBase>/download/video.mp4?t=a+b&foreign=1&attachment=1"; flags are appended in the
     * fixed order foreign, attachment, stream.
     */
    private fun proxyUrl(playToken: String, foreign: Boolean, forDownload: Boolean, stream: Boolean): String {
        val token = URLEncoder.encode(playToken, Charsets.UTF_8.name())
        val flags = buildString {
            if (foreign) append("&foreign=1")
            if (forDownload) append("&attachment=1")
            if (stream) append("&stream=1")
        }
        return "${openBase.trimEnd('/')}/download/video.mp4?t=$token$flags"
    }

    private fun String.join(path: String): String =
        trim().trimEnd('/') + if (path.startsWith("/")) path else "/$path"
}
