/*
 * Turns update-manifest fields into an UpdateOffer and checks the download URL against the service
 * base address. The URL must use https, have no user info, use the default port, share the base's
 * host, and point to a single .apk file directly under /android. validateUpdateUrl returns an
 * empty string when the URL passes and a user-facing message otherwise, and offerFromManifest
 * stores that message in UpdateOffer.problem. The other functions compare two lists of signature
 * bytes without regard to order, format download progress, and build the button and title text.
 */
package com.tormeto.shuxi.logic

import java.net.URI
import java.util.Locale

fun validateUpdateUrl(url: String, openBase: String): String {
    val target = url.parseUpdateUrl() ?: return "更新包地址无效"
    val base = openBase.parseUpdateUrl() ?: return "服务地址无效"
    if (!target.scheme.equals("https", ignoreCase = true)) return "更新包必须使用 https"
    if (!target.userInfo.isNullOrEmpty()) return "更新包地址无效"
    // -1 means the URL names no port, so only an implicit port or an explicit 443 passes.
    if (target.port != -1 && target.port != 443) return "更新包地址无效"
    // Whitespace, trailing dots and letter case are removed, so "Host.Net." and "host.net" count
    // as the same host.
    val host = target.host?.trim()?.trimEnd('.')?.lowercase()
    val baseHost = base.host?.trim()?.trimEnd('.')?.lowercase()
    if (host.isNullOrEmpty() || baseHost.isNullOrEmpty() || host != baseHost) return "更新包必须来自当前服务"
    val path = target.path.orEmpty()
    return if (ApkPath.matches(path)) "" else "更新包地址无效"
}

fun offerFromManifest(
    version: String,
    versionCode: Long,
    minVersionCode: Long,
    notes: String,
    url: String,
    currentCode: Long,
    openBase: String
): UpdateOffer {
    // A negative minVersionCode is treated as 0, so it can never make an update required.
    val required = currentCode < minVersionCode.coerceAtLeast(0)
    val newer = versionCode > currentCode
    // The URL is checked only when the offer matters; with currentCode 5, versionCode 5 and
    // minVersionCode 6, a valid URL still gets the not-newer message.
    val problem = if (required || newer) validateUpdateUrl(url, openBase).ifEmpty {
        if (newer) "" else "这个安装包不是更新的版本"
    } else ""
    val available = problem.isEmpty() && newer
    return UpdateOffer(version.trim(), versionCode, notes.trim(), if (available) url.trim() else "", available, required, problem)
}

fun signaturesMatch(installed: List<ByteArray>, incoming: List<ByteArray>): Boolean {
    // Empty lists never match, and lists of different lengths fail before any bytes are compared.
    if (installed.isEmpty() || installed.size != incoming.size) return false
    // Copies are sorted, so the caller's arrays stay unchanged; a duplicate must appear equally
    // often in both lists.
    fun List<ByteArray>.sorted() = map { it.copyOf() }.sortedWith(ByteOrder)
    val left = installed.sorted()
    val right = incoming.sorted()
    return left.indices.all { left[it].contentEquals(right[it]) }
}

fun downloadProgress(downloaded: Long, total: Long?): DownloadProgress {
    if (total != null && total > 0) {
        // For example, 512 of 2048 bytes gives 25 and a fraction of 0.25; bytes beyond the total
        // are clamped to 100.
        val percent = ((downloaded.coerceAtLeast(0) * 100) / total).toInt().coerceIn(0, 100)
        return DownloadProgress(percent / 100f, "正在下载更新 $percent%")
    }
    // Without a positive total the fraction is null and the text shows megabytes, so 1572864 bytes
    // shows "1.5 MB"; Locale.US keeps the dot as the decimal separator.
    val mb = downloaded.coerceAtLeast(0).toDouble() / 1_048_576.0
    return DownloadProgress(null, "正在下载更新 " + "%.1f".format(Locale.US, mb) + " MB")
}

fun updateActionLabel(version: String, downloaded: Boolean): String {
    val clean = version.trim().ifEmpty { "新版本" }
    return (if (downloaded) "安装 " else "下载 ") + clean
}

fun forceUpdateTitle(version: String): String {
    val clean = version.trim()
    return if (clean.isEmpty()) "需要安装新版本后才能继续使用" else "需要安装 $clean 后才能继续使用"
}

private fun String.parseUpdateUrl(): URI? {
    val trimmed = trim()
    if (trimmed.isEmpty()) return null
    val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
    val path = uri.path.orEmpty()
    val rawPath = uri.rawPath.orEmpty()
    // Both the decoded and the raw path are checked, so a percent-encoded ".." or backslash is
    // also rejected.
    if (uri.scheme.isNullOrBlank() || uri.host.isNullOrBlank() || path.contains("..") || rawPath.contains("..") || path.contains('\\') || rawPath.contains('\\')) return null
    return uri
}

// Unsigned lexicographic byte order; shorter arrays sort first on a common prefix.
private val ByteOrder = Comparator<ByteArray> { left, right ->
    val size = minOf(left.size, right.size)
    for (index in 0 until size) {
        val difference = (left[index].toInt() and 0xff) - (right[index].toInt() and 0xff)
        if (difference != 0) return@Comparator difference
    }
    left.size - right.size
}

/**
 * Allows exactly one path segment under /android that ends in .apk, with letter case ignored.
 */
private val ApkPath = Regex("^/android/[^/]+\\.apk$", RegexOption.IGNORE_CASE)
