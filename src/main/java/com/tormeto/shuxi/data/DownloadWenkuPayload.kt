/*
 * Posts the document URL and format as JSON to the wenku tool and hands the response to
 * readToolFile.
 */
package com.tormeto.shuxi.data

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun OpenApi.downloadWenkuPayload(url: String, format: String): FilePayload {
    val body = JSONObject().put("url", url).put("format", format).toString()
        .toRequestBody(jsonMedia)
    // The "original" format keeps an extensionless fallback name; every other format assumes
    // .docx.
    val fallback = if (format == "original") "wenku_document" else "wenku_document.docx"
    return readToolFile("/api/web/tools/wenku", body, fallback, "下载没有完成，请稍后再试")
}
