/*
 * Uploads one file with a conversion mode to the pdf-word tool and derives the fallback output
 * name from the input name.
 */
package com.tormeto.shuxi.data

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

internal suspend fun OpenApi.convertPdfWordPayload(
    fileName: String, file: File, mime: String, mode: String,
): FilePayload {
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("file", fileName, file.asRequestBody(mime.toMediaType()))
        .addFormDataPart("mode", mode).build()
    // "report.pdf" in mode "pdf" falls back to "report.docx"; any other mode gives a ".pdf" name,
    // and ".pdf" alone leaves a blank stem, so "document" is used.
    val stem = fileName.substringBeforeLast('.').ifBlank { "document" }
    return readToolFile(
        "/api/web/tools/pdf-word", body,
        stem + if (mode == "pdf") ".docx" else ".pdf",
        "转换没有完成，请稍后再试",
    )
}
