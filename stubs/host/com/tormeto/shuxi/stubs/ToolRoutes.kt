// Stand-in for the open service's cloud AI tools and the conversion history: uploads
// (media/audio/video-upload keep the file and answer its /files/ URL), the submit and poll
// endpoints of watermark removal, brush refine (+ cancel), background removal, video background,
// audio denoise / vocal split and speech to text, and /api/open/conversions (+ cover, preview,
// file). Cloud processing is not rebuilt: each result is derived from the uploaded input (the
// image with its corner, masked area or background changed; WAV audio filtered or split; a text
// measured from the file; the video carried over). Each paid run spends AI credit or a trial of
// the tool (402 "体验次数已用完…" when none is left); tasks move over a few polls to completed.
package com.tormeto.shuxi.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

internal class ToolRoutes(private val b: StubBackend) {
    class StoredFile(val id: Long, val name: String, val type: String, val bytes: ByteArray)

    /** One entry of the conversion history; [pages] are the text lines of each preview page, or [image] its one page. */
    class Conversion(
        val id: Long, val owner: StubAccount, val tool: String, val toolName: String, val title: String,
        val error: String, val file: StoredFile?, val preview: String, val pages: List<List<String>>, val image: ByteArray? = null,
    ) {
        // A display time: the app shows created_at as it comes (parse records' ISO form is trimmed by the app, this one is not).
        val createdAt: String = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(java.time.ZoneOffset.ofHours(8)).format(java.time.Instant.now())
    }

    private class Task(val id: String, val owner: StubAccount, val tool: String, val stages: List<String>, val spent: String, val work: () -> JSONObject) {
        var step = 0
        var status = "queued"
        var done: JSONObject? = null
    }

    private class Input(val name: String, val type: String, val bytes: ByteArray)

    private val files = ConcurrentHashMap<Long, StoredFile>()
    private val tasks = ConcurrentHashMap<String, Task>()
    private val conversions = CopyOnWriteArrayList<Conversion>()

    fun file(id: Long): StoredFile? = files[id]

    fun store(name: String, type: String, bytes: ByteArray): StoredFile =
        StoredFile(b.ids.incrementAndGet(), name, type, bytes).also { files[it.id] = it }

    fun url(f: StoredFile) = "${b.openBase}/files/${f.id}/" + java.net.URLEncoder.encode(f.name, "UTF-8").replace("+", "%20")

    fun addConversion(c: Conversion) { conversions += c }

    fun install(r: Router) {
        r.post("/api/open/(media|audio|video)-upload") { req -> upload(req, req.param(1)) }
        r.get("/files/(\\d+)/[^/]*") { req ->
            val f = files[req.param(1).toLong()] ?: throw Halt(Resp.detail(404, "文件不存在"))
            Resp.bytes(f.bytes, f.type, f.name, attachment = false).also { it.headers["Accept-Ranges"] = "none" }
        }
        r.post("/api/open/image-watermark-remove") { req ->
            val a = b.openAccount(req)
            val input = if (req.isMultipart()) req.parts().firstOrNull { it.name == "file" && it.fileName != null }?.let { Input(it.fileName!!, it.type, it.bytes) }
                ?: throw Halt(Resp.detail(422, "请上传图片"))
            else input(req.json().optString("image_url"), "image")
            submit(a, "image-watermark-remove", "image_watermark", "image_remove", listOf("IN_QUEUE", "IN_PROGRESS")) {
                imageResult(a, "image-watermark-remove", "AI 去水印", input, "-nowm") { StubMedia.removeCorner(it) }
            }
        }
        r.post("/api/open/image-brush-remove") { req ->
            val a = b.openAccount(req)
            val body = req.json()
            val image = input(body.optString("image_url"), "image")
            val mask = input(body.optString("mask_url"), "image")
            submit(a, "image-brush-remove", "image_brush", "image_brush", listOf("IN_QUEUE", "IN_PROGRESS")) {
                val m = StubMedia.read(mask.bytes) ?: return@submit failed("蒙版无法读取")
                imageResult(a, "image-brush-remove", "画笔精修", image, "-refined") { StubMedia.brush(it, m) }
            }
        }
        r.post("/api/open/image-brush-remove/([A-Za-z0-9_-]+)/cancel") { req ->
            val a = b.openAccount(req)
            val t = tasks[req.param(1)]?.takeIf { it.owner === a && it.tool == "image-brush-remove" } ?: throw Halt(Resp.detail(404, "任务不存在或已过期"))
            synchronized(t) {
                if (t.done == null && t.status != "cancelled") {
                    t.status = "cancelled"
                    b.refundAi(a, t.spent)
                }
            }
            Resp.ok(JSONObject().put("task_id", t.id).put("status", t.status))
        }
        r.post("/api/open/image-bg-remove") { req ->
            val a = b.openAccount(req)
            val input = input(req.json().optString("image_url"), "image")
            submit(a, "image-bg-remove", "image_bg_remove", "image_bg_remove", listOf("IN_QUEUE", "IN_PROGRESS")) {
                imageResult(a, "image-bg-remove", "AI 去背景", input, "-nobg") { StubMedia.removeBackground(it) }
            }
        }
        r.post("/api/open/video-bg-remove") { req ->
            val a = b.openAccount(req)
            val input = input(req.json().optString("video_url"), "video")
            submit(a, "video-bg-remove", "video_bg_remove", "video_bg_remove", listOf("IN_QUEUE", "IN_PROGRESS", "PROCESSING")) {
                // The stand-in does not cut video: the result carries the input's frames unchanged.
                val out = store(stem(input.name) + "-nobg.mp4", "video/mp4", input.bytes)
                addConversion(Conversion(b.ids.incrementAndGet(), a, "video-bg-remove", "AI 视频去背景", input.name, "", out, "", listOf(listOf(out.name, "${out.bytes.size} bytes"))))
                JSONObject().put("url", url(out))
            }
        }
        r.post("/api/open/audio-process") { req ->
            val a = b.openAccount(req)
            val body = req.json()
            val vocal = body.optString("job_type") == "vocal-separation"
            if (!vocal && body.optString("job_type") != "audio-denoise") throw Halt(Resp.detail(422, "不支持的处理类型"))
            val input = input(body.optString("video_url"), "audio")
            submit(a, "audio-process", if (vocal) "vocal_separation" else "audio_denoise", null, listOf("CHECKING", "EXTRACTING", "PROCESSING")) {
                audioResult(a, input, vocal)
            }
        }
        r.post("/api/open/speech-to-text") { req ->
            val a = b.openAccount(req)
            val input = input(req.json().optString("media_url"), "audio")
            submit(a, "speech-to-text", "speech_to_text", "audio_speech_to_text", listOf("EXTRACTING", "TRANSCRIBING")) {
                val text = StubMedia.describeAudio(input.name, input.bytes)
                val out = store(stem(input.name) + ".txt", "text/plain; charset=utf-8", text.toByteArray())
                addConversion(Conversion(b.ids.incrementAndGet(), a, "speech-to-text", "AI 语音转文字", input.name, "", out, "pages", listOf(text.chunked(38))))
                JSONObject().put("text", text).put("url", url(out))
            }
        }
        r.get("/api/open/(image-watermark-remove|image-brush-remove|image-bg-remove|video-bg-remove|audio-process|speech-to-text)/([A-Za-z0-9_-]+)") { req ->
            val a = b.openAccount(req)
            val t = tasks[req.param(2)]?.takeIf { it.owner === a && it.tool == req.param(1) } ?: throw Halt(Resp.detail(404, "任务不存在或已过期"))
            Resp.ok(poll(t))
        }
        r.get("/api/open/conversions") { req ->
            val a = b.openAccount(req)
            val page = (req.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            val size = (req.query["size"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
            val mine = conversions.filter { it.owner === a }.sortedByDescending { it.id }
            Resp.ok(JSONObject()
                .put("current_page", page).put("last_page", maxOf(1, (mine.size + size - 1) / size)).put("total", mine.size)
                .put("data", JSONArray(mine.drop((page - 1) * size).take(size).map { c ->
                    JSONObject().put("id", c.id).put("tool", c.tool).put("tool_name", c.toolName).put("title", c.title)
                        .put("status", if (c.file != null) "success" else "failed").put("error_message", c.error)
                        .put("output_name", c.file?.name.orEmpty()).put("downloadable", c.file != null)
                        .put("has_cover", c.file != null).put("preview", if (c.file != null) c.preview else "").put("created_at", c.createdAt)
                })))
        }
        r.get("/api/open/conversions/(\\d+)/(cover|preview|file)") { req ->
            val a = b.openAccount(req)
            val c = conversions.firstOrNull { it.id == req.param(1).toLong() && it.owner === a } ?: throw Halt(Resp.detail(404, "记录不存在"))
            val f = c.file ?: throw Halt(Resp.detail(404, "这条记录没有可用的文件"))
            val pages = if (c.image != null) 1 else maxOf(1, c.pages.size)
            when (req.param(2)) {
                "cover" -> Resp.bytes(StubMedia.png(StubMedia.scale(page(c, 1, pages), 320)), "image/png")
                "preview" -> {
                    val p = req.query["page"]?.toIntOrNull() ?: 1
                    if (p < 1 || p > pages) throw Halt(Resp.detail(404, "没有这一页"))
                    Resp.bytes(StubMedia.png(page(c, p, pages)), "image/png").also {
                        it.headers["X-Preview-Page"] = "$p"; it.headers["X-Preview-Pages"] = "$pages"
                    }
                }
                // Text results go out as octet-stream: the app reads any text/* answer as an error message.
                else -> Resp.bytes(f.bytes, f.type.takeUnless { it.startsWith("text/") } ?: "application/octet-stream", f.name)
            }
        }
    }

    private fun page(c: Conversion, p: Int, pages: Int) =
        c.image?.let { StubMedia.read(it) } ?: StubMedia.page(c.title.ifBlank { c.toolName }, c.pages.getOrNull(p - 1).orEmpty(), p, pages)

    private fun upload(req: Req, kind: String): Resp {
        b.openAccount(req)
        val part = req.parts().firstOrNull { it.name == "file" && it.fileName != null } ?: throw Halt(Resp.detail(422, "请选择要上传的文件"))
        val name = part.fileName!!.ifBlank { "upload" }
        val type = part.type.ifBlank { mimeOf(name) }
        if (part.bytes.isEmpty()) throw Halt(Resp.detail(422, "文件是空的"))
        val ok = when (kind) {
            "media" -> type.startsWith("image/") || StubMedia.read(part.bytes) != null
            "audio" -> type.startsWith("audio/") || mimeOf(name).startsWith("audio/")
            else -> !type.startsWith("image/")
        }
        if (!ok) throw Halt(Resp.detail(422, if (kind == "media") "请上传图片文件" else if (kind == "audio") "请上传音频文件" else "请上传视频文件"))
        val f = store(name, type, part.bytes)
        return Resp.ok(JSONObject().put("url", url(f)).put("name", name).put("size", f.bytes.size).put("mime", type))
    }

    /** A URL of the stand-in's own (an upload, a result, parsed media), or any other link: media derived from it. */
    private fun input(url: String, kind: String): Input {
        val u = url.trim()
        if (!u.startsWith("https://") && !u.startsWith("http://")) throw Halt(Resp.detail(422, "请提供可访问的链接"))
        b.open.resource(u)?.let { return Input(it.name, it.type, it.bytes) }
        if (u.startsWith(b.openBase)) throw Halt(Resp.detail(404, "文件不存在或已过期"))
        val name = u.substringBefore('?').substringAfterLast('/').ifBlank { "link" }
        val seed = u.hashCode().toLong()
        return when (kind) {
            "image" -> Input(stem(name) + ".png", "image/png", StubMedia.png(StubMedia.picture(seed, listOf(u.take(48)), 640, 480)))
            "video" -> Input(stem(name) + ".mp4", "video/mp4", StubMedia.mp4(u, 64_000))
            else -> Input(stem(name) + ".wav", "audio/wav", StubMedia.wav(StubMedia.tone(seed, 4.0), 8000, 1))
        }
    }

    private fun submit(a: StubAccount, tool: String, channel: String, credit: String?, stages: List<String>, work: () -> JSONObject): Resp {
        b.requireChannel(channel, "该功能")
        val spent = b.chargeAi(a, credit)
        val t = Task("tk" + b.hex(8), a, tool, stages, spent, work)
        tasks[t.id] = t
        return Resp.ok(JSONObject().put("task_id", t.id).put("status", "queued").put("stage", stages.first()))
    }

    private fun poll(t: Task): JSONObject = synchronized(t) {
        val base = JSONObject().put("task_id", t.id)
        if (t.status == "cancelled") return base.put("status", "cancelled").put("error", "任务已取消")
        t.done?.let { return JSONObject(it.toString()) }
        if (t.step < t.stages.size) {
            t.status = "processing"
            return base.put("status", "processing").put("stage", t.stages[t.step++])
        }
        val out = runCatching { t.work() }.getOrElse { failed("处理失败：${it.message}") }
        if (out.optString("status") == "failed") b.refundAi(t.owner, t.spent)
        val done = base.put("status", out.optString("status").ifBlank { "completed" }).put("stage", "COMPLETED")
        out.keys().forEach { if (it != "status") done.put(it, out.get(it)) }
        t.done = done
        t.status = done.getString("status")
        return JSONObject(done.toString())
    }

    private fun failed(msg: String) = JSONObject().put("status", "failed").put("error", msg)

    private fun imageResult(a: StubAccount, tool: String, label: String, input: Input, suffix: String, op: (java.awt.image.BufferedImage) -> java.awt.image.BufferedImage): JSONObject {
        val img = StubMedia.read(input.bytes) ?: return failed("图片无法读取，请换一张 JPG 或 PNG")
        val png = StubMedia.png(op(img))
        val out = store(stem(input.name) + "$suffix.png", "image/png", png)
        addConversion(Conversion(b.ids.incrementAndGet(), a, tool, label, input.name, "", out, "pages", emptyList(), png))
        return JSONObject().put("url", url(out))
    }

    private fun audioResult(a: StubAccount, input: Input, vocal: Boolean): JSONObject {
        val ext = input.name.substringAfterLast('.', "wav")
        val wav = StubMedia.readWav(input.bytes)
        val outs = if (!vocal) {
            listOf(Triple("denoised", "降噪音频", wav?.let { StubMedia.wav(StubMedia.denoise(it.samples), it.rate, it.channels) }))
        } else {
            val (voice, rest) = wav?.let { StubMedia.split(it) } ?: (null to null)
            listOf(Triple("vocals", "人声", voice?.let { StubMedia.wav(it, wav!!.rate, 1) }), Triple("accompaniment", "伴奏", rest?.let { StubMedia.wav(it, wav!!.rate, 1) }))
        }
        // Audio that isn't PCM WAV is carried over unchanged (the stand-in only filters WAV).
        val results = outs.map { (kind, label, bytes) ->
            val f = if (bytes != null) store("${stem(input.name)}-$kind.wav", "audio/wav", bytes)
            else store("${stem(input.name)}-$kind.$ext", input.type.ifBlank { mimeOf(input.name) }, input.bytes)
            JSONObject().put("kind", kind).put("label", label).put("url", url(f)).put("name", f.name).also {
                addConversion(Conversion(b.ids.incrementAndGet(), a, if (vocal) "vocal-separation" else "audio-denoise", if (vocal) "人声分离" else "音频降噪", input.name, "", f, "audio", listOf(listOf(f.name))))
            }
        }
        return JSONObject().put("results", JSONArray(results)).put("url", results.first().getString("url"))
    }

    private fun stem(name: String) = name.substringBeforeLast('.').ifBlank { "file" }
}
