/*
 * Wraps the server's open API as suspend calls that each switch to the IO dispatcher and run a
 * blocking OkHttp request. JSON calls go through get, post or delete into execute, which picks a
 * bearer token and passes the request to executeRequest. executeRequest reads the body, turns
 * non-2xx codes into ApiException via mapStatus, and passes successful text to unwrapOpen. Calls
 * that return a file go through readToolFile or downloadConversion into readToolResponse, which
 * streams binary bodies to a temp file. The token comes from SessionStore, and a 401 is emitted on
 * SessionEvents.loggedOut unless the caller opts out.
 */
package com.tormeto.shuxi.data

import com.tormeto.shuxi.logic.filenameFromDisposition
import com.tormeto.shuxi.model.ChannelsInfo
import com.tormeto.shuxi.model.ConversionPage
import com.tormeto.shuxi.model.DocPreview
import com.tormeto.shuxi.model.ParsePage
import com.tormeto.shuxi.model.ParseResult
import com.tormeto.shuxi.model.QuotaInfo
import com.tormeto.shuxi.model.ToolStatus
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Uses http for JSON calls, uploads, covers and previews; toolHttp, derived from it, serves only
 * readToolFile and downloadConversion.
 */
class OpenApi(
    private val http: OkHttpClient,
    private val store: SessionStore,
    private val events: SessionEvents,
) {
    // 上传/转换可能让服务端跑一两分钟，按请求放宽超时，不动全局 http
    private val toolHttp: OkHttpClient = http.newBuilder()
        .readTimeout(6, TimeUnit.MINUTES)
        .writeTimeout(2, TimeUnit.MINUTES)
        .callTimeout(6, TimeUnit.MINUTES)
        .build()

    // 传入 token 时用它查询，且 401 不触发登出；不传则用已保存的会话
    suspend fun quota(token: String? = null): QuotaInfo = withContext(Dispatchers.IO) {
        parseQuota(get("/api/open/quota", token, token == null))
    }

    suspend fun channels(): ChannelsInfo = withContext(Dispatchers.IO) {
        parseChannels(get("/api/open/channels"))
    }

    suspend fun parse(
        url: String,
        mode: String?,
        cursor: String?,
        text: String,
        async: Boolean,
    ): ParseResult = withContext(Dispatchers.IO) {
        // parsePayload is an OpenApi extension, so it posts with this session.
        parsePayload(url, mode, cursor, text, async)
    }

    // 取一次异步解析任务的当前状态
    suspend fun poll(taskId: String): ParseResult = withContext(Dispatchers.IO) {
        // taskId is placed into the path as given, without URL encoding.
        parseResult(get("/api/open/video-parse-async/$taskId"))
    }

    suspend fun records(page: Int, size: Int = 10, platform: String? = null): ParsePage =
        withContext(Dispatchers.IO) {
            // Only platform is encoded. With page 2 and platform "a b" this yields
            // /api/open/records?page=2&size=10&platform=a+b, while null, blank or "all" stops
            // after size.
            val suffix = buildString {
                append("/api/open/records?page=$page&size=$size")
                if (!platform.isNullOrBlank() && platform != "all") {
                    append("&platform=")
                    append(URLEncoder.encode(platform, Charsets.UTF_8.name()))
                }
            }
            parsePage(get(suffix))
        }

    suspend fun deleteRecord(id: Long): JSONObject = withContext(Dispatchers.IO) {
        // Returns the unwrapped JSON as is, so the caller decides what counts as success.
        delete("/api/open/records/$id")
    }

    suspend fun downloadToken(url: String, foreign: Boolean): String =
        withContext(Dispatchers.IO) {
            try {
                val payload = JSONObject()
                    .put("url", url)
                    .put("foreign", foreign)
                // A missing or blank play_token becomes an ApiException inside the try. Its
                // message contains none of the trigger words checked below, so it reaches the
                // caller unchanged.
                post("/api/open/download-token", payload).optString("play_token")
                    .ifBlank { throw ApiException("暂时无法保存，请稍后重试") }
            } catch (error: ApiException) {
                // 下载权限类的错误统一换成开通提示，其余原样抛出
                if (error.message.orEmpty().contains("下载") || error.message.orEmpty().contains("未") ||
                    error.message.orEmpty().contains("403")
                ) {
                    // Any ApiException whose message contains 下载, 未 or 403 is replaced by this
                    // one. That includes the messages mapStatus builds from the server's reply.
                    throw ApiException("暂时无法保存，请联系管理员开通高速下载")
                }
                // Everything else is rethrown, including the unauthorized error raised when no
                // token is stored.
                throw error
            }
        }

    suspend fun uploadMedia(path: String, file: File, fileName: String, mime: String): String =
        withContext(Dispatchers.IO) {
            // Goes through postBody and so uses the normal http client's timeouts, not toolHttp's.
            // A reply without a non-blank url field is treated as a failed upload.
            multipart(path, file, fileName, mime).optString("url")
                .ifBlank { throw ApiException("上传未完成，请重试") }
        }

    suspend fun uploadMask(bytes: ByteArray): String = withContext(Dispatchers.IO) {
        // Always sends the bytes as mask.png with image/png to the general media upload path.
        multipartBytes("/api/open/media-upload", "mask.png", bytes, "image/png")
            .optString("url")
            .ifBlank { throw ApiException("图片上传未完成，请重试") }
    }

    suspend fun submitWatermarkFile(file: File, fileName: String, mime: String): ToolStatus =
        withContext(Dispatchers.IO) {
            // Uses the same endpoint as submitWatermarkUrl, but sends the image as multipart form
            // data instead of a JSON image_url.
            parseToolStatus(multipart("/api/open/image-watermark-remove", file, fileName, mime))
        }

    suspend fun submitWatermarkUrl(imageUrl: String): ToolStatus = withContext(Dispatchers.IO) {
        val body = JSONObject().put("image_url", imageUrl)
        parseToolStatus(post("/api/open/image-watermark-remove", body))
    }

    suspend fun submitBrush(imageUrl: String, maskUrl: String): ToolStatus =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("image_url", imageUrl).put("mask_url", maskUrl)
            parseToolStatus(post("/api/open/image-brush-remove", body))
        }

    suspend fun submitBackground(imageUrl: String): ToolStatus = withContext(Dispatchers.IO) {
        val body = JSONObject().put("image_url", imageUrl)
        parseToolStatus(post("/api/open/image-bg-remove", body))
    }

    suspend fun submitVideoBackground(videoUrl: String): ToolStatus = withContext(Dispatchers.IO) {
        val body = JSONObject().put("video_url", videoUrl)
        parseToolStatus(post("/api/open/video-bg-remove", body))
    }

    suspend fun submitAudio(mediaUrl: String, jobType: String): ToolStatus = withContext(Dispatchers.IO) {
        // Sends the media address under the video_url key even for audio, together with job_type.
        val body = JSONObject().put("video_url", mediaUrl).put("job_type", jobType)
        parseToolStatus(post("/api/open/audio-process", body))
    }

    suspend fun submitSpeech(mediaUrl: String): ToolStatus = withContext(Dispatchers.IO) {
        val body = JSONObject().put("media_url", mediaUrl)
        parseToolStatus(post("/api/open/speech-to-text", body))
    }

    suspend fun pollTool(path: String): ToolStatus = withContext(Dispatchers.IO) {
        // The path is used as given, relative to ApiConfig.open, with the same token and 401
        // handling as every other GET.
        parseToolStatus(get(path))
    }

    suspend fun cancelBrush(taskId: String): JSONObject = withContext(Dispatchers.IO) {
        // The empty object is serialised as {} and sent as the POST body.
        post("/api/open/image-brush-remove/$taskId/cancel", JSONObject())
    }

    suspend fun conversions(page: Int, size: Int = 20): ConversionPage =
        withContext(Dispatchers.IO) {
            parseConversionPage(get("/api/open/conversions?page=$page&size=$size"))
        }

    suspend fun downloadWenku(url: String, format: String): FilePayload =
        withContext(Dispatchers.IO) {
            downloadWenkuPayload(url, format)
        }

    suspend fun convertPdfWord(file: File, fileName: String, mime: String, mode: String):
        FilePayload = withContext(Dispatchers.IO) {
            // The payload helper takes fileName before file, so the arguments are reordered here.
            convertPdfWordPayload(fileName, file, mime, mode)
        }

    suspend fun convertDoc(
        tool: String,
        files: List<Triple<File, String, String>>,
        fields: Map<String, String>,
        mark: Triple<File, String, String>?,
        fallback: String,
    ): FilePayload = withContext(Dispatchers.IO) {
        // fields comes before files in the helper's parameter list.
        convertDocPayload(tool, fields, files, mark, fallback)
    }

    // 取不到封面（未登录、离线、非 2xx、空内容）时返回 null，不报错
    suspend fun conversionCover(recordId: Long): ByteArray? = withContext(Dispatchers.IO) {
        // Without a stored token this returns null before any request is made.
        val token = store.openToken() ?: return@withContext null
        val request = Request.Builder()
            .url(ApiConfig.open("/api/open/conversions/$recordId/cover"))
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        try {
            http.newCall(request).execute().use { response ->
                if (response.code == 401) {
                    // Emits the logout event but still returns null rather than throwing.
                    events.loggedOut.tryEmit("登录已失效，请重新登录")
                    return@withContext null
                }
                if (!response.isSuccessful) return@withContext null
                // A 2xx reply with an empty or missing body is treated like a failure and gives
                // null.
                response.body?.bytes()?.takeIf { it.isNotEmpty() }
            }
        } catch (_: IOException) {
            // Only IOException is absorbed; any other exception propagates to the caller.
            null
        }
    }

    suspend fun conversionPreview(recordId: Long, page: Int): DocPreview = withContext(Dispatchers.IO) {
        // A missing token throws as unauthorized without emitting loggedOut.
        val token = store.openToken()
            ?: throw ApiException("请退出后重新登录", unauthorized = true)
        val request = Request.Builder()
            .url(ApiConfig.open("/api/open/conversions/$recordId/preview?page=$page"))
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        try {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // The error body is read so mapStatus can build the message. A 401 both emits
                    // loggedOut and marks the exception unauthorized.
                    val msg = mapStatus(response.code, response.body?.string().orEmpty())
                    if (response.code == 401) events.loggedOut.tryEmit(msg)
                    throw ApiException(msg, unauthorized = response.code == 401)
                }
                // 服务端未回页号时沿用请求的页号
                val answered = response.header("X-Preview-Page")?.toIntOrNull() ?: page
                // Headers are clamped to at least 1. Headers "3" and "12" give page 3 of 12; a
                // header of "0" with no page count gives page 1 of 1.
                val pages = response.header("X-Preview-Pages")?.toIntOrNull() ?: 1
                // An empty body throws only after the page numbers have been read.
                val bytes = response.body?.bytes()?.takeIf { it.isNotEmpty() }
                DocPreview(
                    answered.coerceAtLeast(1),
                    pages.coerceAtLeast(1),
                    bytes ?: throw ApiException("这一页没有画出来"),
                )
            }
        } catch (_: IOException) {
            // Covers failures while connecting and while reading the body.
            throw ApiException("这一页没有打开")
        }
    }

    suspend fun downloadConversion(recordId: Long, fallback: String): FilePayload =
        withContext(Dispatchers.IO) {
            val token = store.openToken()
                ?: throw ApiException("请退出后重新登录", unauthorized = true)
            val request = Request.Builder()
                .url(ApiConfig.open("/api/open/conversions/$recordId/file"))
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            // Downloads use the long-timeout client, since the file can be large. A dropped or
            // timed-out connection becomes the same ApiException as a refused download.
            try {
                readToolResponse(
                    response = toolHttp.newCall(request).execute(),
                    fallback = fallback,
                    failure = "下载没有完成，请稍后再试",
                )
            } catch (_: IOException) {
                throw ApiException("下载没有完成，请稍后再试")
            }
        }

    /**
     * Internal so other code in the module can post a prepared body and receive a file. The Accept
     * header allows both a JSON error and a binary result.
     */
    internal fun readToolFile(
        path: String,
        body: RequestBody,
        fallback: String,
        failure: String,
    ): FilePayload {
        // As in execute, a missing token fails before the network is touched.
        val token = store.openToken() ?: throw ApiException("请退出后重新登录", unauthorized = true)
        val request = Request.Builder()
            .url(ApiConfig.open(path))
            .header("Accept", "application/json, application/octet-stream")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        return try {
            readToolResponse(toolHttp.newCall(request).execute(), fallback, failure)
        } catch (error: ApiException) {
            // Rethrows ApiException unchanged, so only other IOExceptions are collapsed into the
            // caller's failure text.
            throw error
        } catch (_: IOException) {
            throw ApiException(failure)
        }
    }

    // JSON 或文本响应视为错误信息；其余内容写入临时文件
    private fun readToolResponse(
        response: Response,
        fallback: String,
        failure: String,
    ): FilePayload {
        response.use {
            val contentType = response.header("Content-Type").orEmpty()
            // A non-2xx reply, or a 2xx reply typed as JSON or text, is an error. For example, 500
            // goes through mapStatus, while 200 with application/json uses errorDetail and falls
            // back to failure when that is blank.
            if (!response.isSuccessful || contentType.contains("json", true) ||
                contentType.startsWith("text/", true)
            ) {
                val text = response.body?.string().orEmpty()
                val message = if (response.isSuccessful) {
                    errorDetail(text).ifBlank { failure }
                } else {
                    mapStatus(response.code, text)
                }
                // Unlike executeRequest, this path has no opt-out and always emits loggedOut on
                // 401.
                if (response.code == 401) events.loggedOut.tryEmit(message)
                throw ApiException(message, unauthorized = response.code == 401)
            }
            val name = filenameFromDisposition(response.header("Content-Disposition"), fallback)
            // The resolved name becomes the temp file's suffix (doc-<random>-name), which keeps
            // its extension.
            val file = File.createTempFile("doc-", "-$name")
            val source = response.body?.byteStream() ?: throw ApiException(failure)
            source.use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            }
            // A zero-length download is deleted before throwing, so no empty temp file is handed
            // out.
            if (file.length() <= 0) {
                file.delete()
                throw ApiException("文件是空的")
            }
            // The caller receives the temp file and is responsible for it from here.
            return FilePayload(file, name)
        }
    }

    /**
     * Sends a single form part named file, streamed from disk with the given MIME type.
     */
    private fun multipart(path: String, file: File, fileName: String, mime: String): JSONObject {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, file.asRequestBody(mime.toMediaType()))
            .build()
        return postBody(path, body)
    }

    /**
     * Same form layout as multipart, but the part is built from bytes already in memory.
     */
    private fun multipartBytes(path: String, fileName: String, bytes: ByteArray, mime: String): JSONObject {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, bytes.toRequestBody(mime.toMediaType()))
            .build()
        return postBody(path, body)
    }

    private fun postBody(path: String, body: RequestBody): JSONObject {
        // Multipart posts never take an explicit token, and always emit loggedOut on 401.
        val token = store.openToken() ?: throw ApiException("请退出后重新登录", unauthorized = true)
        val request = Request.Builder()
            .url(ApiConfig.open(path))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        return executeRequest(request, logoutOn401 = true)
    }

    private fun get(path: String, token: String? = null, logoutOn401: Boolean = true): JSONObject =
        execute("GET", path, null, token, logoutOn401)

    internal fun post(path: String, body: JSONObject): JSONObject =
        execute("POST", path, body, null, logoutOn401 = true)

    private fun delete(path: String): JSONObject =
        execute("DELETE", path, null, null, logoutOn401 = true)

    private fun execute(
        method: String,
        path: String,
        body: JSONObject?,
        token: String?,
        logoutOn401: Boolean,
    ): JSONObject {
        // An explicit token wins over the stored one. With neither, the call fails as unauthorized
        // without emitting loggedOut.
        val bearer = token
            ?: store.openToken()
            ?: throw ApiException("请退出后重新登录", unauthorized = true)
        val request = Request.Builder()
            .url(ApiConfig.open(path))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $bearer")
            .apply {
                // Any method other than GET or DELETE is sent as POST. A null body is posted as
                // {}.
                when (method) {
                    "GET" -> get()
                    "DELETE" -> delete()
                    else -> post((body ?: JSONObject()).toString().toRequestBody(jsonMedia))
                }
            }
            .build()
        return executeRequest(request, logoutOn401)
    }

    private fun executeRequest(request: Request, logoutOn401: Boolean): JSONObject =
        try {
            // The body is read before the status check, so its text is available to mapStatus on
            // failure and to unwrapOpen on success. use closes the response either way.
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val message = mapStatus(response.code, text)
                    val unauthorized = response.code == 401
                    // The unauthorized flag is set on every 401, but loggedOut is emitted only
                    // when the caller allows it, as quota does when given its own token.
                    if (unauthorized && logoutOn401) {
                        events.loggedOut.tryEmit(message)
                    }
                    throw ApiException(message, unauthorized = unauthorized)
                }
                unwrapOpen(text)
            }
        } catch (_: IOException) {
            // Network and read failures all become one generic connection message.
            throw ApiException("服务暂时无法连接，请稍后再试")
        }
}
