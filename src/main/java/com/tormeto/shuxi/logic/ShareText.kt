/*
 * Pure helpers that turn pasted share text and server quota fields into what the UI needs.
 * extractShareUrls pulls distinct links out of free text. isForeign and shouldAsync route a link
 * by its host and the chosen mode. The remaining functions map codes and numbers to Chinese
 * display strings. Nothing is shared between calls; quotaDetail and quotaBrief both build on
 * billingLabel and apply the same test for counted quota.
 */
package com.tormeto.shuxi.logic

import com.tormeto.shuxi.model.QuotaInfo
import java.net.URI

/** 从分享长文本里拆出 URL */
private val urlPattern = Regex("https?://[^\\s<>\"'，。；]+", RegexOption.IGNORE_CASE)
private val trailingPunctuation = Regex("[),.;，。；]+$")

fun extractShareUrls(text: String, limit: Int = 10): Extracted {
    val seen = linkedSetOf<String>()
    var truncated = false
    for (match in urlPattern.findAll(text)) {
        val raw = trailingPunctuation.replace(match.value, "")
        // Drops matches containing "sxopen_" and any repeats; the linked set keeps links in
        // first-seen order.
        if (raw.isEmpty() || raw.contains("sxopen_") || raw in seen) continue
        // The limit is checked only when a new distinct link arrives, so truncated becomes true
        // only when there are more distinct links than limit; with limit 0 the first link already
        // sets it.
        if (seen.size >= limit) { truncated = true; break }
        seen += raw
    }
    // When no link is found, the trimmed text itself is returned as the single entry; blank text
    // yields an empty list.
    if (seen.isEmpty() && text.isNotBlank()) return Extracted(listOf(text.trim()), false)
    return Extracted(seen.toList(), truncated)
}

/** 是否国际/海外链接：主机名等于或为下列域名的子域名。 */
private val foreignHosts = listOf(
    "youtube.com", "youtu.be",
    "instagram.com", "tiktok.com", "tt.site", "facebook.com", "fb.watch",
    "x.com", "twitter.com", "pinterest.com", "shopltk.com", "liketk.it", "liketoknow.it",
    "amazon.com", "amazon.co.uk", "amazon.de", "amazon.co.jp", "amazon.ca", "amzn.to", "a.co",
    "rutube.ru", "pixiv.net", "pixiv.pictures", "vigloo.com", "cl-live.com"
)

fun isForeign(url: String): Boolean {
    // Unparseable URLs or URLs without a host are treated as not foreign.
    val host = runCatching { URI(url).host?.lowercase() }.getOrNull().orEmpty()
    if (host.isEmpty()) return false
    // The leading dot makes "m.youtube.com" match while "notyoutube.com" does not.
    return foreignHosts.any { host == it || host.endsWith(".$it") }
}

/** 是否走异步接口：评论类模式或国际链接走异步。 */
fun shouldAsync(url: String, mode: String?): Boolean =
    mode == "note_comments" || mode == "comments" || mode == "all" || isForeign(url)

/** 是否 HLS 流链接 */
fun isHlsUrl(url: String): Boolean {
    val lower = url.lowercase()
    return lower.contains(".m3u8") || lower.contains("mus.video.iqiyi.com")
}

/** 是否优先直接预览：http(s) 链接且不是 /download/video.mp4 下载链接 */
fun prefersDirectPreview(url: String): Boolean {
    val value = url.trim()
    if (!value.startsWith("http://", ignoreCase = true) &&
        !value.startsWith("https://", ignoreCase = true)
    ) {
        return false
    }
    return !value.lowercase().contains("/download/video.mp4")
}

/** Token 打码：前 8 + **** + 后 4 */
fun maskToken(token: String): String {
    val t = token.trim()
    // A 20-character token keeps its first 8 and last 4 characters; tokens of 12 or fewer
    // characters get a fixed mask.
    return if (t.length <= 12) "sxopen_****" else "${t.take(8)}****${t.takeLast(4)}"
}

/** 作品类型中文标签 */
fun contentLabel(type: String?): String = when (type) {
    "video" -> "视频"
    "image" -> "图片"
    "mixed" -> "图文"
    "images" -> "图集"
    "videos" -> "合集"
    "live" -> "实况图"
    "audio" -> "音频"
    else -> "素材"
}

/** 画质标签：label → name → definition → "画质" */
fun qualityLabel(name: String, label: String, definition: String): String =
    label.ifBlank { name.ifBlank { definition.ifBlank { "画质" } } }

/** 计费类型中文标签 */
fun billingLabel(type: String?): String = when (type) {
    "usage" -> "按次"
    "monthly" -> "包月"
    "yearly" -> "包年"
    "addon" -> "加购"
    else -> type?.takeIf { it.isNotBlank() } ?: "-"
}

/** 账户余量详情一句话 */
fun quotaDetail(quota: QuotaInfo): String {
    val balanceText = when {
        // Usage billing shows the used/limit form; other types with a known remaining count also
        // show addon balance and expiry.
        quota.billingType == "usage" || quota.remaining != null ->
            if (quota.billingType == "usage")
                "已使用 ${quota.usedCount} / ${quota.quotaLimit ?: "-"} 次，剩余 ${quota.remaining ?: 0} 次"
            else
                "剩余 ${quota.remaining ?: 0} 次（本周期 ${quota.usedCount} / ${quota.quotaLimit ?: "-"}，加购 ${quota.addonBalance}） · 有效期至 ${quota.expiresAt ?: "-"}"
        else -> "有效期至 ${quota.expiresAt ?: "-"} · 本期不限次"
    }
    val downloadText = if (quota.downloadEnabled) "已开启" else "未开启，保存时将直接下载"
    return "${billingLabel(quota.billingType)} · $balanceText · AI 余额 ${quota.aiCreditBalance} 次 · 高速下载 $downloadText"
}

/** 简短版 */
fun quotaBrief(quota: QuotaInfo): String {
    // Uses the same counted-quota test as quotaDetail.
    val remain = if (quota.billingType == "usage" || quota.remaining != null) "剩余 ${quota.remaining ?: 0} 次" else "本期不限次"
    return "${billingLabel(quota.billingType)} · $remain"
}
