/*
 * Fetches the update manifest and downloads the APK, mapping HTTP, parse and IO failures to
 * UpdateException with user-facing text. download checks the URL against ApiConfig.openBase before
 * the request and again after redirects. It streams into a sibling .part file and only renames it
 * over dest once a non-empty body is fully written.
 */
package com.tormeto.shuxi.data

import com.tormeto.shuxi.logic.validateUpdateUrl

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

// 应用更新数据层：
//   - GET /android/latest.json（经 ApiConfig.open）→ UpdateFields；
//   - GET APK URL → 流式落盘到 [download] 的目标文件。
class UpdateClient(private val http: OkHttpClient) {

    // 下载专用客户端：更长的读 / 调用超时。
    private val downloadHttp = http.newBuilder()
        .readTimeout(15, TimeUnit.MINUTES)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.MINUTES)
        .build()

    /** 更新清单。数字字段兼容数字或字符串，缺省为 0；文本字段缺省为空串。 */
    suspend fun manifest(): UpdateFields = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(ApiConfig.open("/android/latest.json"))
            .header("Accept", "application/json")
            .get()
            .build()
        try {
            // The body is read before the status check; a missing body becomes an empty string,
            // which then fails JSON parsing.
            http.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw UpdateException("暂时无法检查更新，请稍后重试")
                // 响应体不是 JSON 时统一报 UpdateException，不让解析异常冒泡。
                val json = try {
                    JSONObject(raw)
                } catch (_: Throwable) {
                    throw UpdateException("暂时无法检查更新，请稍后重试")
                }
                UpdateFields(
                    version = json.optString("version"),
                    versionCode = json.jsonLong("versionCode"),
                    minVersionCode = json.jsonLong("minVersionCode"),
                    notes = json.optString("notes"),
                    url = json.optString("url"),
                )
            }
        } catch (_: IOException) {
            // Only IOException is mapped here; an UpdateException thrown inside passes through
            // unchanged.
            throw UpdateException("暂时无法检查更新，请稍后重试")
        }
    }

    /** 流式下载 APK 到 [dest]。[onProgress] 回报已收/总字节（总长未知时为 null）。
     *  先校验 [url] 与重定向后的最终 URL。
     *  先写 .part 临时文件，完成后再改名为目标；失败或取消时删除临时文件，协程取消时同时取消请求。 */
    suspend fun download(url: String, dest: File, onProgress: (Long, Long?) -> Unit) {
        // A non-empty return means rejection and becomes the exception message; nothing is created
        // or requested until this check passes.
        val initialRejection = validateUpdateUrl(url, ApiConfig.openBase)
        if (initialRejection.isNotEmpty()) throw UpdateException(initialRejection)
        withContext(Dispatchers.IO) {
            dest.parentFile?.mkdirs()
            // Keeping the .part file beside dest keeps renameTo within one directory, and a
            // leftover from an earlier run is cleared.
            val tmp = File(dest.parentFile, "${dest.name}.part")
            tmp.delete()
            val call = downloadHttp.newCall(
                Request.Builder().url(url)
                    .header("Accept", "application/vnd.android.package-archive")
                    .get()
                    .build(),
            )
            // Only a completion with a cause cancels the call, which unblocks an execute or read
            // that ensureActive alone cannot interrupt.
            coroutineContext[Job]?.invokeOnCompletion { cancellationError ->
                if (cancellationError != null) call.cancel()
            }
            try {
                call.execute().use { resp ->
                    val finalRejection =
                        validateUpdateUrl(resp.request.url.toString(), ApiConfig.openBase)
                    // resp.request reflects redirects, so a redirect off the allowed base is
                    // refused before any byte reaches the temp file.
                    if (finalRejection.isNotEmpty()) throw UpdateException(finalRejection)
                    if (!resp.isSuccessful) {
                        throw UpdateException("更新没有下载完，请稍后再试")
                    }
                    val body = resp.body ?: throw UpdateException("更新没有下载完，请稍后再试")
                    // Lengths of 0 or -1 (unknown) become null, so progress arrives as, for
                    // example, (8192, null) with no total.
                    val total = body.contentLength().takeIf { it > 0 }
                    body.byteStream().use { input ->
                        tmp.outputStream().use { out ->
                            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                            var done = 0L
                            while (true) {
                                ensureActive()
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                onProgress(done, total)
                            }
                        }
                    }
                }
                if (tmp.length() <= 0L) {
                    throw UpdateException("更新没有下载完，请稍后再试")
                }
                // dest is deleted first because renameTo may fail onto an existing file; if the
                // rename still fails, dest stays absent.
                if (dest.exists()) dest.delete()
                if (!tmp.renameTo(dest)) {
                    throw UpdateException("更新没有下载完，请稍后再试")
                }
            } catch (cancellation: CancellationException) {
                // java.util.concurrent.CancellationException is what coroutine cancellation throws
                // on the JVM, so it gets the cleanup and is rethrown unchanged.
                tmp.delete()
                throw cancellation
            } catch (failure: UpdateException) {
                tmp.delete()
                throw failure
            } catch (_: IOException) {
                // Other IO errors, such as a read on a cancelled call, become the download-failed
                // message.
                tmp.delete()
                throw UpdateException("更新没有下载完，请稍后再试")
            }
        }
    }
}
