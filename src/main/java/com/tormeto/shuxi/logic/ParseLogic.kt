/*
 * Turns a parse result, or a history record first rebuilt into one by recordToParseResult, into a
 * flat list of selectable media items, taking each video's URL from the chosen quality tier. Those
 * items feed guessFileName for a save name and mediaHeaders for per-domain request headers.
 * resolvePlatform labels a link by the first matching entry in the ordered PLATFORM_RULES list,
 * and isPlayableHeader judges a finished download by its leading bytes and size. All functions are
 * stateless; the only shared values are the user-agent constant and the rule list.
 */
package com.tormeto.shuxi.logic

import com.tormeto.shuxi.model.MediaItem
import com.tormeto.shuxi.model.ParseRecord
import com.tormeto.shuxi.model.ParseResult
import com.tormeto.shuxi.model.VideoQuality

/** 下载时使用的移动端 Safari UA */
private const val MOBILE_UA =
    "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) " +
        "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1"

/** 可切换的画质列表：不足 2 档时返回空列表 */
fun selectableQualities(result: ParseResult): List<VideoQuality> =
    if (result.videoQualities.size >= 2) result.videoQualities else emptyList()

/** 把解析结果摊平成可勾选的媒体条目 */
fun collectItems(data: ParseResult, qualityIndex: Int = 0): List<MediaItem> {
    val out = mutableListOf<MediaItem>()
    // A blank content type is treated as "video", so a result without a type still yields one
    // video item whenever url is set.
    val type = data.contentType.ifBlank { "video" }
    val titles = data.itemTitles

    // Images are added in this first pass, and "mixed" and "live" also enter the second pass, so
    // their lists hold all images before all videos, each numbered from zero within its kind: two
    // images and one video give image-0, image-1, video-0.
    when (type) {
        "images", "live", "image", "mixed" ->
            data.images.forEachIndexed { i, u ->
                out += MediaItem(
                    id = "image-$i",
                    kind = "image",
                    url = u,
                    title = itemLabel(titles, i, "图片", data.title),
                    cover = u,
                )
            }
    }

    // A type that matches neither when, such as an unknown string, produces an empty list.
    when (type) {
        "videos", "mixed", "live" -> {
            // An empty video gallery falls back to the single url as one video; if url is blank
            // too, nothing is added.
            val urls = data.videos.ifEmpty {
                listOfNotNull(data.url.takeIf { it.isNotBlank() })
            }
            urls.forEachIndexed { i, u ->
                val chosen = qualityUrl(data, qualityIndex, i, u)
                out += MediaItem(
                    id = "video-$i",
                    kind = "video",
                    url = chosen,
                    title = itemLabel(titles, i, "视频", data.title),
                    cover = data.itemCovers.getOrNull(i)?.takeIf { it.isNotBlank() } ?: data.image,
                    size = data.videoSizes.getOrNull(i),
                )
            }
        }
        "audio" -> if (data.url.isNotBlank()) out += MediaItem(
            id = "audio-0",
            kind = "audio",
            url = data.url,
            title = data.title.ifBlank { "音频" },
            cover = data.image,
        )
        "video" -> if (data.url.isNotBlank()) out += MediaItem(
            id = "video-0",
            kind = "video",
            url = qualityUrl(data, qualityIndex, 0, data.url),
            title = data.title.ifBlank { "视频" },
            cover = data.image,
            size = data.videoSizes.firstOrNull(),
        )
    }
    return out
}

/** 按画质档位取 URL；档位越界时取第一档，无对应流时回落 fallback */
private fun qualityUrl(data: ParseResult, qualityIndex: Int, itemIndex: Int, fallback: String): String {
    // Fewer than two tiers gives an empty list here, so a single-tier result always keeps the
    // fallback URL.
    val qualities = selectableQualities(data)
    if (qualities.isEmpty()) return fallback
    // An out-of-range index, for example 5 with three tiers, falls back to tier 0 instead of
    // failing.
    val tier = qualities.getOrNull(qualityIndex) ?: qualities.first()
    // Order of preference is the tier's per-item stream, then the tier's single url, then
    // fallback; with tier.videos holding one entry, the second item gets tier.url.
    return tier.videos.getOrNull(itemIndex)?.takeIf { it.isNotBlank() }
        ?: tier.url.ifBlank { fallback }
}

/** 取该条标题；拿不到有意义的标题就退化为「类型 + 序号」 */
private fun itemLabel(titles: List<String>, index: Int, kind: String, sharedTitle: String): String {
    val t = titles.getOrNull(index)?.trim().orEmpty()
    val shared = sharedTitle.trim()
    // allSame holds when the non-blank trimmed titles reduce to at most one distinct value, e.g.
    // ["A", "A "] or ["", "A"].
    val allSame = titles.isNotEmpty() && titles.map { it.trim() }.filter { it.isNotEmpty() }.toSet().size <= 1
    // Titles ["A", "A"] give "图片 1" and "图片 2" instead of repeating A, while a one-element list
    // still keeps its title because size > 1 fails.
    val useful = t.isNotEmpty() && t != shared && !(allSame && titles.size > 1)
    return if (useful) t else "$kind ${index + 1}"
}

/** 从直链截取扩展名；拿不到就按类型兜底 mp4/jpg/mp3，拼成文件名 */
fun guessFileName(item: MediaItem, index: Int): String {
    // Query and fragment are removed first so "a.mp4?x=1" yields mp4 rather than text from the
    // query.
    val raw = item.url.substringBefore('?').substringBefore('#')
    var ext = raw.substringAfterLast('.', "")
    // The extension is kept only if it is 2 to 4 letters; "x.m3u8" contains a digit and a dotless
    // last segment returns text containing a slash, so both fall back by kind, with video and
    // unknown kinds getting mp4.
    ext = if (ext.length in 2..4 && ext.all { it.isLetter() }) ext.lowercase() else when (item.kind) {
        "image" -> "jpg"
        "audio" -> "mp3"
        else -> "mp4"
    }
    // Runs of characters reserved in file names collapse to one underscore, and the base is cut to
    // 40 characters before the extension is appended.
    val base = item.title.ifBlank { "media-${index + 1}" }
        .replace(Regex("[\\\\/:*?\"<>|]+"), "_")
        .take(40)
    return "$base.$ext"
}

/**
 * Only a trailing "#audio" marker is removed; any other URL is returned unchanged.
 */
fun stripAudioSuffix(url: String): String = url.removeSuffix("#audio")

/** 「2026-07-09T12:34:56.000Z」→「2026-07-09 12:34」 */
fun formatRecordTime(iso: String): String =
    if (iso.isBlank()) "" else iso.replace("T", " ").replace(Regex("\\.\\d+Z$"), "").take(16)

/** 该记录是否有媒体可取 */
fun recordHasMedia(item: ParseRecord): Boolean = when (item.contentType.ifBlank { "video" }) {
    "images", "image" -> item.galleryImages.isNotEmpty() || item.noWaterMarkUrl.isNotBlank()
    "videos" -> item.galleryVideos.isNotEmpty() || item.noWaterMarkUrl.isNotBlank()
    "live" -> item.galleryVideos.isNotEmpty() || item.galleryImages.isNotEmpty() || item.noWaterMarkUrl.isNotBlank()
    "mixed" -> item.galleryImages.isNotEmpty() || item.galleryVideos.isNotEmpty() || item.noWaterMarkUrl.isNotBlank()
    else -> item.mediaUrl.isNotBlank() || item.noWaterMarkUrl.isNotBlank()
}

/** 历史记录 → ParseResult */
fun recordToParseResult(item: ParseRecord): ParseResult {
    // The same blank-to-"video" default as collectItems keeps a record and its rebuilt result
    // classified alike.
    val type = item.contentType.ifBlank { "video" }
    val images = item.galleryImages.toMutableList()
    val videos = item.galleryVideos.toMutableList()
    // Single-URL fallbacks fill an empty gallery so collectItems still gets one image or video
    // from the record.
    if ((type == "images" || type == "image") && images.isEmpty() && item.noWaterMarkUrl.isNotBlank()) {
        images += item.noWaterMarkUrl
    }
    if ((type == "videos" || type == "live" || type == "mixed") && videos.isEmpty() && item.noWaterMarkUrl.isNotBlank()) {
        videos += item.noWaterMarkUrl
    }
    // For "mixed" the cover image becomes the only image just when both the gallery and
    // noWaterMarkUrl left the list empty.
    if (type == "mixed" && images.isEmpty() && item.imageUrl.isNotBlank()) images += item.imageUrl
    // For gallery types url becomes the first video, or noWaterMarkUrl if there is none.
    val url = when (type) {
        "audio" -> item.mediaUrl.ifBlank { item.noWaterMarkUrl }
        "video" -> item.noWaterMarkUrl.ifBlank { item.mediaUrl }
        else -> videos.firstOrNull().orEmpty().ifBlank { item.noWaterMarkUrl }
    }
    // itemCovers is set only for "videos", so gallery image i becomes the cover of video i in
    // collectItems; foreignDownload is true if isForeign accepts either the page link or the
    // chosen media URL.
    return ParseResult(
        title = item.title,
        contentType = type,
        url = url,
        image = item.imageUrl.ifBlank { images.firstOrNull().orEmpty() },
        images = images,
        videos = videos,
        itemCovers = if (type == "videos") images else emptyList(),
        foreignDownload = isForeign(item.url) || isForeign(url),
    )
}

// ---- 媒体域名下载头 ----

/** 按媒体直链域名给下载头：爱奇艺域名带移动端 UA 与爱奇艺 Referer，其余以站点根作 Referer */
fun mediaHeaders(url: String): MediaHeaders {
    // Matching is a plain substring test on the whole lowercased URL, so the listed domains also
    // match inside a path or query.
    val lower = url.lowercase()
    // Only these domains get the fixed mobile user agent; every other URL gets a null user agent.
    return if ("iqiyi.com" in lower || "qy.net" in lower || "iqiyipic.com" in lower) {
        MediaHeaders(userAgent = MOBILE_UA, referer = "https://www.iqiyi.com/")
    } else {
        // 取不到 host 时不设 Referer
        MediaHeaders(userAgent = null, referer = runCatching { java.net.URI(url).host }.getOrNull()?.let { "https://$it/" })
    }
}

// ---- 域名识别 ----

private val PLATFORM_RULES: List<Pair<Regex, String>> = listOf(
    Regex("goofish|fleamarket|idlefish|闲鱼") to "闲鱼",
    Regex("qishui\\.douyin|汽水音乐") to "汽水音乐",
    Regex("oceanengine\\.com") to "巨量引擎",
    Regex("douyin|iesdouyin") to "抖音",
    Regex("taobao|tmall|tb\\.cn") to "淘宝",
    Regex("yangkeduo|pinduoduo|pddpic") to "拼多多",
    Regex("klingai|kechuangai|可灵") to "可灵",
    Regex("kwaiying|快影") to "快影",
    Regex("kuaishou|chenzhongtech|gifshow") to "快手",
    Regex("pipix|ippzone") to "皮皮虾",
    Regex("mp\\.weixin\\.qq\\.com/s[/?]") to "公众号",
    Regex("channels\\.weixin|weixin\\.qq\\.com/sph") to "视频号", // 必须在 qq.com 规则前
    Regex("(?:^|[./])v\\.qq\\.com|腾讯视频") to "腾讯视频",
    Regex("(?:^|[./])y\\.qq\\.com|qq音乐") to "QQ音乐",
    Regex("kugou\\.com|酷狗") to "酷狗音乐",
    Regex("weishi|qq\\.com") to "微视",
    Regex("weibo\\.com|weibo\\.cn|weibocdn") to "微博",
    Regex("xiaohongshu|xhslink|xhscdn") to "小红书",
    Regex("bilibili|b23\\.tv|bilivideo|hdslb") to "哔哩哔哩",
    Regex("doubao") to "豆包",
    Regex("yb\\.tencent|yuanbao|hunyuan") to "元宝",
    Regex("jimeng\\.jianying|dreamina") to "即梦", // 必须在 jianying 规则前
    Regex("ulikecam|capcut|jianying") to "剪映",
    Regex("qianwen|通义") to "通义千问",
    Regex("mindvideo\\.ai") to "MindVideo",
    Regex("instagram\\.com|cdninstagram") to "Instagram",
    Regex("tiktok\\.com|tiktokcdn|(?:^|[./])tt\\.site") to "TikTok",
    Regex("shopltk\\.com|liketk\\.it|liketoknow\\.it|stream\\.mux\\.com|image\\.mux\\.com") to "LTK",
    Regex("twitter\\.com|x\\.com|twimg\\.com") to "X",
    Regex("youtube\\.com|youtu\\.be") to "YouTube",
    Regex("facebook\\.com|fb\\.watch") to "Facebook",
    Regex("zhihu\\.com|zhimg\\.com") to "知乎",
    Regex("music\\.163\\.com|网易云") to "网易云音乐",
    Regex("wenku\\.baidu\\.com|wk\\.baidu\\.com|百度文库") to "百度文库",
)

/** 域名/直链 host 识别平台名，匹配不到返回 host 本身，host 为空时返回「其他」 */
fun resolvePlatform(host: String, url: String): String {
    // Host and URL are joined and lowercased so one pass covers both, and the first matching rule
    // wins, which is why specific patterns precede broad ones such as the bare qq.com rule.
    val haystack = "$host $url".lowercase()
    for ((rule, name) in PLATFORM_RULES) {
        if (rule.containsMatchIn(haystack)) return name
    }
    // With no match the host is returned as given, not lowercased.
    return host.ifBlank { "其他" }
}

// ---- 下载体校验 ----

/** 按文件头判断下载内容是否为可用媒体：过小或为 HLS 清单时拒绝 */
fun isPlayableHeader(head: ByteArray, size: Long): Boolean {
    // Anything under 1024 bytes is rejected before any header check.
    if (size < 1024) return false
    // A playlist manifest is rejected at any size, since it is text listing segments rather than
    // media.
    if (head.size >= 7 && head.decodeToString(0, 7, throwOnInvalidSequence = false).startsWith("#EXTM3U")) return false
    // The MP4 box type sits at offset 4, after a four-byte size field.
    if (head.size >= 8 && head.copyOfRange(4, 8).decodeToString() == "ftyp") return true // mp4/m4v/m4a
    if (head.size >= 4 && head[0] == 0x1A.toByte() && head[1] == 0x45.toByte() &&
        head[2] == 0xDF.toByte() && head[3] == 0xA3.toByte()) return true // mkv/webm
    if (head.size >= 4 && head[0] == 0x89.toByte() && head[1] == 'P'.code.toByte() &&
        head[2] == 'N'.code.toByte() && head[3] == 'G'.code.toByte()) return true
    if (head.size >= 3 && head[0] == 'G'.code.toByte() && head[1] == 'I'.code.toByte() &&
        head[2] == 'F'.code.toByte()) return true
    if (head.size >= 2 && head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte()) return true // jpg
    if (head.size >= 4 && head.copyOfRange(0, 4).decodeToString() == "RIFF") return true // webp/wav
    if (head.size >= 3 && head.copyOfRange(0, 3).decodeToString() == "ID3") return true // mp3
    // The mask tests the top three bits of the second byte, an MPEG audio frame sync.
    if (head.size >= 2 && head[0] == 0xFF.toByte() && (head[1].toInt() and 0xE0) == 0xE0) return true // mp3 帧头
    // An unrecognized header between 1024 and 65536 bytes returns false.
    return size > 65_536 // 未识别的文件头：超过 64 KB 时放行
}
