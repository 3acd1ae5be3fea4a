/*
 * Builds a multipart form for the doc tool, holding the tool name, text fields, one or more files
 * and an optional mark file, and passes it to readToolFile with the caller's fallback file name.
 */
package com.tormeto.shuxi.data

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

internal suspend fun OpenApi.convertDocPayload(
    tool: String, fields: Map<String, String>,
    files: List<Triple<File, String, String>>, mark: Triple<File, String, String>?,
    fallback: String,
): FilePayload {
    val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("tool", tool).apply {
        // Blank field values are left out of the form entirely.
        fields.forEach { (key, value) -> if (value.isNotBlank()) addFormDataPart(key, value) }
        // Every file is sent under the same part name "file", in list order.
        files.forEach { (file, name, mime) -> addFormDataPart("file", name, file.asRequestBody(mime.toMediaType())) }
        mark?.let { (file, name, mime) -> addFormDataPart("mark", name, file.asRequestBody(mime.toMediaType())) }
    }.build()
    return readToolFile("/api/web/tools/doc", body, fallback, "这一次没有完成，请稍后再试")
}
