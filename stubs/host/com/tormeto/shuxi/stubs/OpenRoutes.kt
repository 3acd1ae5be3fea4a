// Stand-in for the open service's account and parsing side: quota and channels (from
// stubs/data/accounts.json and channels.json), share-link parsing (sync, async with polling,
// collections with a choice and cursor pages, comment modes), the parse history, download tokens
// and the /download/video.mp4 proxy. The media platforms can't be had here: a parsed link yields
// media the stand-in serves itself under /media/, derived from that link (platform from its host,
// title and content type from its path; a PNG it draws, an MP4-headed video, a WAV audio). Each
// parse spends quota (402 when none is left) and is recorded for the history.
package com.tormeto.shuxi.stubs

import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns a posted share link into a Link (channel matched by a listed host or its subdomain, type
 * from path words, key from two string hashes) and keeps it in links, so later /media/ requests
 * find it by key and build their bytes on first use, caching them in media. parse answers a
 * collection's choice, charges and returns result at once, or stores a Task that poll advances one
 * step per call, recording the result only on the first completed poll. result may also store a
 * Grant, which /download/video.mp4 checks for expiry before serving through ranged.
 */
internal class OpenRoutes(private val b: StubBackend) {
    /** What a parsed link is: everything its media and answers are derived from. */
    class Link(val key: String, val url: String, val host: String, val channel: JSONObject, val type: String, val title: String, val count: Int, val foreign: Boolean, val body: String) {
        val seed: Long = url.hashCode().toLong() * 31 + 7
    }

    private class Task(val id: String, val owner: StubAccount, val link: Link, val mode: String, val cursor: String, val total: Int) {
        var completed = 0
        var recorded = false
    }

    private class Record(val id: Long, val owner: StubAccount, val channelKey: String, val json: JSONObject)

    private class Grant(val owner: StubAccount, val url: String, val until: Long)

    private val links = ConcurrentHashMap<String, Link>()
    private val tasks = ConcurrentHashMap<String, Task>()
    private val records = CopyOnWriteArrayList<Record>()
    private val grants = ConcurrentHashMap<String, Grant>()
    private val media = ConcurrentHashMap<String, ByteArray>()

    private val pageSize = 4

    fun install(r: Router) {
        r.get("/api/open/quota") { req -> Resp.ok(b.openAccount(req).quotaJson()) }
        r.get("/api/open/channels") { req ->
            b.openAccount(req)
            val all = b.channels.map { c -> JSONObject(c.toString()).apply { remove("hosts"); remove("paths") } }
            Resp.ok(JSONObject().put("callable", JSONArray(all.filter { it.optBoolean("enabled") && it.optBoolean("callable") })).put("all", JSONArray(all)))
        }
        r.post("/api/open/video-parse") { req -> parse(req, async = false) }
        r.post("/api/open/video-parse-async") { req -> parse(req, async = true) }
        r.get("/api/open/video-parse-async/([A-Za-z0-9_-]+)") { req -> poll(req) }
        r.get("/api/open/records") { req -> records(req) }
        r.delete("/api/open/records/(\\d+)") { req ->
            val a = b.openAccount(req)
            val rec = records.firstOrNull { it.id == req.param(1).toLong() && it.owner === a } ?: throw Halt(Resp.detail(404, "记录不存在"))
            records.remove(rec)
            Resp.ok(JSONObject().put("ok", true).put("id", rec.id))
        }
        r.post("/api/open/download-token") { req ->
            val a = b.openAccount(req)
            if (!a.downloadEnabled) throw Halt(Resp.detail(403, "当前套餐未开通高速下载"))
            val url = req.json().optString("url").trim()
            resource(url) ?: throw Halt(Resp.detail(404, "找不到要下载的资源"))
            val token = "pt_" + b.hex(16)
            grants[token] = Grant(a, url, System.currentTimeMillis() + 30 * 60_000)
            Resp.ok(JSONObject().put("play_token", token).put("expires_in", 1800))
        }
        r.get("/download/video\\.mp4") { req ->
            val grant = grants[req.query["t"].orEmpty()]?.takeIf { it.until > System.currentTimeMillis() }
                ?: throw Halt(Resp.detail(403, "下载链接已失效，请重新获取"))
            val res = resource(grant.url) ?: throw Halt(Resp.detail(404, "资源不存在"))
            ranged(req, Resp.bytes(res.bytes, res.type, res.name, attachment = req.query["attachment"] == "1"))
        }
        r.get("/media/([a-z0-9]+)/([A-Za-z0-9_.-]+)") { req ->
            val res = resource("${b.openBase}${req.path}") ?: throw Halt(Resp.detail(404, "资源不存在"))
            ranged(req, Resp.bytes(res.bytes, res.type))
        }
    }

    // ---- parsing ----

    private fun parse(req: Req, async: Boolean): Resp {
        val a = b.openAccount(req)
        val body = req.json()
        val link = link(body.optString("url"))
        val mode = body.optString("mode")
        val cursor = body.optString("cursor")
        val collection = link.type == "collection"
        // A collection first answers its size and asks for a choice; that answer spends nothing.
        if (collection && mode != "all" && cursor.isEmpty()) return Resp.ok(choice(link))
        b.chargeParse(a)
        if (!async) return Resp.ok(result(a, link, mode, cursor, record = true))
        val total = if (collection) minOf(pageSize, link.count - (cursor.toIntOrNull() ?: 0)).coerceAtLeast(1) else maxOf(2, link.count)
        val task = Task("pt" + b.hex(8), a, link, mode, cursor, total)
        tasks[task.id] = task
        return Resp.ok(JSONObject().put("task_id", task.id).put("status", "pending").put("completed", 0).put("total", total))
    }

    /** Each poll moves an async task one step: pending → running (completed/total) → completed with the result. */
    private fun poll(req: Req): Resp {
        val a = b.openAccount(req)
        val task = tasks[req.param(1)]?.takeIf { it.owner === a } ?: throw Halt(Resp.detail(404, "任务不存在或已过期"))
        synchronized(task) {
            if (task.completed < task.total) task.completed++
            if (task.completed < task.total) {
                return Resp.ok(JSONObject().put("task_id", task.id).put("status", "running").put("completed", task.completed).put("total", task.total))
            }
            val out = result(a, task.link, task.mode, task.cursor, record = !task.recorded)
            task.recorded = true
            return Resp.ok(out.put("task_id", task.id).put("status", "completed").put("completed", task.completed).put("total", task.total))
        }
    }

    /** The platform from the link's host, the content type and title from its path. */
    private fun link(raw: String): Link {
        val url = raw.trim()
        val uri = runCatching { URI(url) }.getOrNull()
        val host = uri?.host?.lowercase().orEmpty()
        if (uri == null || host.isEmpty() || (uri.scheme != "http" && uri.scheme != "https")) throw Halt(Resp.detail(422, "没有找到可以提取的链接"))
        val channel = b.channels.firstOrNull { c -> c.optJSONArray("hosts").strings().any { host == it || host.endsWith(".$it") } }
            ?: throw Halt(Resp.detail(422, "暂不支持这个平台的链接"))
        val name = channel.optString("name")
        if (!channel.optBoolean("enabled") || !channel.optBoolean("callable")) throw Halt(Resp.detail(403, "$name 尚未开通，请联系管理员开启"))
        val segments = uri!!.path.orEmpty().split('/').filter { it.isNotBlank() }.map { URLDecoder.decode(it, "UTF-8") }
        val words = segments.map { it.lowercase() }
        fun has(vararg w: String) = words.any { s -> w.any { s == it || s.startsWith("$it.") } }
        val type = when {
            has("collection", "mix", "playlist", "series", "favlist", "compilation") -> "collection"
            has("music", "song", "audio", "sound", "track", "podcast") -> "audio"
            has("live", "livephoto") -> "live"
            has("mixed", "post", "status", "article") -> "mixed"
            has("note", "explore", "photo", "photos", "gallery", "album", "images", "image", "pic", "p") -> "images"
            else -> "video"
        }
        val label = mapOf("collection" to "合集", "audio" to "音频", "live" to "实况图", "mixed" to "图文", "images" to "图集", "video" to "视频")[type]
        val tail = segments.lastOrNull { s -> s.lowercase() !in setOf("video", "note", "explore", "status", "post", "p", "reel", "watch", "share") }
            ?: uri.query?.substringAfter('=')?.take(24) ?: host
        val seed = url.hashCode()
        val count = when (type) { "collection" -> 5 + Math.floorMod(seed, 8); "images", "mixed", "live" -> 2 + Math.floorMod(seed, 4); else -> 1 }
        val key = Integer.toHexString(url.hashCode()) + Integer.toHexString(url.reversed().hashCode())
        val foreign = channel.optString("region") == "foreign"
        val body = if (has("hls", "m3u8")) "hls" else if (has("tiny")) "tiny" else ""
        return Link(key, url, host, channel, type, "$name $label $tail", count, foreign, body).also { links[key] = it }
    }

    private fun choice(l: Link): JSONObject = JSONObject()
        .put("requires_choice", true)
        .put("page_count", l.count)
        .put("current_page", 0)
        .put("has_more", l.count > pageSize)
        .put("title", l.title)
        .put("content_type", "videos")
        .put("image", mediaUrl(l, "cover.png"))
        .put("url", l.url)

    private fun mediaUrl(l: Link, file: String) = "${b.openBase}/media/${l.key}/$file"

    /** The parse answer (read by the app's parseResult), derived from the link; recorded for the history. */
    private fun result(a: StubAccount, l: Link, mode: String, cursor: String, record: Boolean): JSONObject {
        val o = JSONObject().put("title", l.title).put("image", mediaUrl(l, "cover.png")).put("foreign_download", l.foreign)
        val images = mutableListOf<String>()
        val videos = mutableListOf<String>()
        val titles = mutableListOf<String>()
        val covers = mutableListOf<String>()
        var main = ""
        when (l.type) {
            "collection" -> {
                val from = cursor.toIntOrNull()?.coerceIn(0, l.count) ?: 0
                val to = minOf(l.count, from + pageSize)
                for (i in from until to) {
                    videos += mediaUrl(l, "video-$i.mp4"); titles += "${l.title} 第 ${i + 1} 集"; covers += mediaUrl(l, "image-$i.png")
                }
                o.put("content_type", "videos").put("page_count", l.count).put("current_page", from / pageSize + 1)
                    .put("has_more", to < l.count).put("next_cursor", if (to < l.count) to.toString() else "")
                main = videos.firstOrNull().orEmpty()
                o.put("url", main)
            }
            "audio" -> { main = mediaUrl(l, "audio.wav"); o.put("content_type", "audio").put("url", main) }
            "images" -> { repeat(l.count) { images += mediaUrl(l, "image-$it.png") }; o.put("content_type", "images") }
            "live", "mixed" -> {
                repeat(l.count) { images += mediaUrl(l, "image-$it.png") }
                repeat(if (l.type == "live") l.count else 1) { videos += mediaUrl(l, "video-$it.mp4") }
                o.put("content_type", l.type)
            }
            else -> {
                main = mediaUrl(l, "video-0.mp4")
                o.put("content_type", "video").put("url", main)
                o.put("video_qualities", JSONArray()
                    .put(JSONObject().put("name", "hd").put("label", "高清 720P").put("definition", "720p").put("url", main).put("videos", JSONArray().put(main)))
                    .put(JSONObject().put("name", "sd").put("label", "标清 480P").put("definition", "480p").put("url", mediaUrl(l, "video-0-sd.mp4")).put("videos", JSONArray().put(mediaUrl(l, "video-0-sd.mp4")))))
            }
        }
        if (l.type == "video") o.put("video_sizes", JSONArray().put(resource(main)!!.bytes.size))
        if (videos.isNotEmpty()) o.put("videos", JSONArray(videos)).put("video_sizes", JSONArray(videos.map { resource(it)!!.bytes.size }))
        if (images.isNotEmpty()) o.put("images", JSONArray(images))
        if (titles.isNotEmpty()) o.put("item_titles", JSONArray(titles)).put("item_covers", JSONArray(covers))
        val texts = mutableListOf(l.title, "原链接：${l.url}")
        if (mode == "comments" || mode == "note_comments") repeat(3 + Math.floorMod(l.seed, 3).toInt()) { texts += "评论 ${it + 1}：来自 ${l.host} 的第 ${it + 1} 条评论" }
        o.put("texts", JSONArray(texts))
        // A play token for the main media when the answer carries just that one (foreign links always go
        // through the proxy); each item of a gallery or collection takes its own from /download-token.
        val tokenFor = main.ifBlank { images.firstOrNull().orEmpty() }
        if (a.downloadEnabled && tokenFor.isNotEmpty() && (l.foreign || main.isNotEmpty()) && images.size + videos.size <= 1) {
            val token = "pt_" + b.hex(16)
            grants[token] = Grant(a, tokenFor, System.currentTimeMillis() + 30 * 60_000)
            o.put("play_token", token)
        }
        if (record) addRecord(a, l, o, images, videos)
        return o
    }

    private fun addRecord(a: StubAccount, l: Link, o: JSONObject, images: List<String>, videos: List<String>) {
        val now = isoZ()
        val id = b.ids.incrementAndGet()
        val json = JSONObject()
            .put("id", id)
            .put("url", l.url)
            .put("no_water_mark_url", o.optString("url").ifBlank { videos.firstOrNull() ?: images.firstOrNull().orEmpty() })
            .put("image_url", o.optString("image"))
            .put("title", o.optString("title"))
            .put("content_type", o.optString("content_type"))
            .put("gallery_images", JSONArray(images))
            .put("gallery_videos", JSONArray(videos))
            .put("media_url", o.optString("url"))
            .put("host", l.host)
            .put("platform", l.channel.optString("channel_key"))
            .put("created_at", now)
            .put("updated_at", now)
        records += Record(id, a, l.channel.optString("channel_key"), json)
    }

    private fun records(req: Req): Resp {
        val a = b.openAccount(req)
        val page = (req.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = (req.query["size"]?.toIntOrNull() ?: 10).coerceIn(1, 100)
        val platform = req.query["platform"].orEmpty()
        val mine = records.filter { it.owner === a && (platform.isEmpty() || platform == "all" || it.channelKey == platform) }.sortedByDescending { it.id }
        val last = maxOf(1, (mine.size + size - 1) / size)
        return Resp.ok(JSONObject()
            .put("current_page", page).put("last_page", last).put("per_page", size).put("total", mine.size)
            .put("data", JSONArray(mine.drop((page - 1) * size).take(size).map { it.json })))
    }

    // ---- media ----

    class Res(val bytes: ByteArray, val type: String, val name: String)

    /** Bytes behind a URL the stand-in serves (/media/ of a parsed link, /files/ of an upload or result), or null. */
    fun resource(url: String): Res? {
        val path = url.removePrefix(b.openBase).substringBefore('?')
        if (!url.startsWith(b.openBase)) return null
        Regex("/files/(\\d+)/.*").matchEntire(path)?.let { m -> return b.tools.file(m.groupValues[1].toLong())?.let { Res(it.bytes, it.type, it.name) } }
        val m = Regex("/media/([a-z0-9]+)/([A-Za-z0-9_.-]+)").matchEntire(path) ?: return null
        val l = links[m.groupValues[1]] ?: return null
        val file = m.groupValues[2]
        val name = l.title.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_") + "-" + file
        val bytes = media.getOrPut("${l.key}/$file") {
            val tag = "${l.channel.optString("channel_key")} ${l.url.substringAfter(l.host).take(40)}"
            Regex("image-(\\d+)\\.png").matchEntire(file)?.let { return@getOrPut StubMedia.png(StubMedia.picture(l.seed + it.groupValues[1].toLong(), listOf(tag, "image ${it.groupValues[1].toInt() + 1} / ${l.count}"), 540, 720)) }
            Regex("video-(\\d+)(-sd)?\\.mp4").matchEntire(file)?.let {
                val i = it.groupValues[1].toInt()
                // A link whose path names "hls" or "tiny" yields a body that is not media: a playlist, or 512 bytes.
                if (l.body == "hls") return@getOrPut "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg-$i-0.ts\n#EXT-X-ENDLIST\n".toByteArray()
                if (l.body == "tiny") return@getOrPut StubMedia.mp4("${l.url}#$i", 512)
                val size = (if (it.groupValues[2].isEmpty()) 96_000 else 48_000) + Math.floorMod(l.seed + i, 16_000L).toInt()
                return@getOrPut StubMedia.mp4("${l.url}#$i", size)
            }
            when (file) {
                "cover.png" -> StubMedia.png(StubMedia.picture(l.seed, listOf(tag, "cover"), 540, 720))
                "audio.wav" -> StubMedia.wav(StubMedia.tone(l.seed, 3.0), 8000, 1)
                else -> return null
            }
        }
        return Res(bytes, mimeOf(file), name)
    }

    /** Honours a single "Range: bytes=a-b" (players ask for it). */
    private fun ranged(req: Req, full: Resp): Resp {
        full.headers["Accept-Ranges"] = "bytes"
        val m = Regex("bytes=(\\d*)-(\\d*)").matchEntire(req.header("Range").trim()) ?: return full
        val n = full.body.size
        // A suffix range longer than the body, such as bytes=-500 on 100 bytes, gives start -400
        // and so a 416 here, whereas HTTP serves the whole body for it.
        val start = m.groupValues[1].toIntOrNull() ?: (n - (m.groupValues[2].toIntOrNull() ?: n))
        val end = if (m.groupValues[1].isEmpty()) n - 1 else minOf(n - 1, m.groupValues[2].toIntOrNull() ?: (n - 1))
        if (start < 0 || start >= n || end < start) return Resp(416, full.type, ByteArray(0), mutableMapOf("Content-Range" to "bytes */$n"))
        return Resp(206, full.type, full.body.copyOfRange(start, end + 1), (full.headers + ("Content-Range" to "bytes $start-$end/$n")).toMutableMap())
    }
}
