/*
 * Builds the JSON body for a video parse request, posts it, and turns the reply into a
 * ParseResult.
 */
package com.tormeto.shuxi.data

import com.tormeto.shuxi.model.ParseResult
import org.json.JSONObject

/** Optional fields are sent only when not blank. */
internal suspend fun OpenApi.parsePayload(
    url: String, mode: String?, cursor: String?, text: String?, async: Boolean,
): ParseResult {
    val body = JSONObject().put("url", url)
    mode?.takeIf { it.isNotBlank() }?.let { body.put("mode", it) }
    cursor?.takeIf { it.isNotBlank() }?.let { body.put("cursor", it) }
    text?.takeIf { it.isNotBlank() }?.let { body.put("text", it) }
    // The async flag only picks the endpoint; the body is identical for both.
    val path = if (async) "/api/open/video-parse-async" else "/api/open/video-parse"
    return parseResult(post(path, body))
}
