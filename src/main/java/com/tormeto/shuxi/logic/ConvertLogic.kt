/*
 * Holds a fixed catalog of document tools, plus the checks and naming helpers used around one
 * conversion request. docTool and docGroups look tools up by id and sort them into four fixed
 * groups in catalog order. selectionError, sizeError, watermarkError, pagesError and wenkuUrlError
 * each return a user-facing message, or null when the input passes, so callers treat null as "go
 * ahead". When a response arrives, filenameFromDisposition picks the download name from a
 * Content-Disposition header and falls back to a name built by fallbackName; every path goes
 * through sanitizeFilename, and docMime maps the final extension to a MIME type.
 */
package com.tormeto.shuxi.logic

/**
 * Equals 20,971,520 bytes. sizeError uses it both as the cap for one file and as the cap for all
 * files together.
 */
const val DOC_LIMIT_BYTES = 20L * 1024 * 1024

val docTools = listOf(
    DocTool(
        "wenku", "文库下载", "百度文库下载器",
        "粘贴 wenku.baidu.com/view/ 文档链接，保存已配置账号在官网上能下载的 Word 或原文件",
        emptyList(), "", "", "", 0, 0, "", "下载文档", "wenku"
    ),
    DocTool(
        "pdf", "PDF 转其他格式", "PDF 转 Word", "选一个 PDF，保存成 Word", listOf("pdf"),
        "请选择 PDF 文件", "请先选择一份 PDF", "一次一份 PDF", 1, 1, "选择 PDF", "下载 Word 文档", "none", "pdf"
    ),
    DocTool(
        "pdf-to-excel", "PDF 转其他格式", "PDF 转 Excel", "选一个 PDF，保存成 Excel", listOf("pdf"),
        "请选择 PDF 文件", "请先选择一份 PDF", "一次一份 PDF", 1, 1, "选择 PDF", "下载 Excel 表格", "none"
    ),
    DocTool(
        "pdf-to-ppt", "PDF 转其他格式", "PDF 转 PPT", "选一个 PDF，保存成 PPT", listOf("pdf"),
        "请选择 PDF 文件", "请先选择一份 PDF", "一次一份 PDF", 1, 1, "选择 PDF", "下载 PPT", "none"
    ),
    DocTool(
        "pdf-to-images", "PDF 转其他格式", "PDF 转图片", "选一个 PDF，下载每一页图片打成的 ZIP", listOf("pdf"),
        "请选择 PDF 文件", "请先选择一份 PDF", "一次一份 PDF", 1, 1, "选择 PDF", "下载图片压缩包", "none"
    ),
    DocTool(
        "word", "其他格式转 PDF", "Word 转 PDF", "选一个 DOC 或 DOCX，保存成 PDF", listOf("doc", "docx"),
        "请选择 DOC 或 DOCX 文件", "请先选择一份 Word 文档", "一次一份 Word 文档", 1, 1, "选择 Word 文档", "下载 PDF", "none", "word"
    ),
    DocTool(
        "excel-to-pdf", "其他格式转 PDF", "Excel 转 PDF", "选一个 XLS 或 XLSX，保存成 PDF", listOf("xls", "xlsx"),
        "请选择 XLS 或 XLSX 文件", "请先选择一份 Excel 表格", "一次一份 Excel 表格", 1, 1, "选择 Excel 表格", "下载 PDF", "none"
    ),
    DocTool(
        "ppt-to-pdf", "其他格式转 PDF", "PPT 转 PDF", "选一个 PPT 或 PPTX，保存成 PDF", listOf("ppt", "pptx"),
        "请选择 PPT 或 PPTX 文件", "请先选择一份 PPT", "一次一份 PPT", 1, 1, "选择 PPT", "下载 PDF", "none"
    ),
    DocTool(
        "image-to-pdf", "其他格式转 PDF", "图片转 PDF", "一次一张。收 PNG、JPG、JPEG、BMP、TIFF，不超过 20 MB",
        listOf("png", "jpg", "jpeg", "bmp", "tiff"),
        "请选择 PNG、JPG、JPEG、BMP 或 TIFF 图片", "请先选择一张图片", "一次一张图片", 1, 1, "选择图片", "下载 PDF", "none"
    ),
    DocTool(
        "pdf-merge", "PDF 处理与识别", "PDF 合并", "按选择顺序合并。至少两份，合计不超过 20 MB", listOf("pdf"),
        "请选择 PDF 文件", "请选择至少两份 PDF", "一次最多合并 10 份 PDF", 2, 10, "选择 PDF", "下载合并后的 PDF", "none"
    ),
    DocTool(
        "pdf-split", "PDF 处理与识别", "PDF 拆分", "页码写成 1-3,5。分号后面另起一组，例如 1-3;7-9", listOf("pdf"),
        "请选择 PDF 文件", "请先选择一份 PDF", "一次一份 PDF", 1, 1, "选择 PDF", "下载拆分结果", "pages"
    ),
    DocTool(
        "pdf-watermark", "PDF 处理与识别", "PDF 加水印", "先选一份 PDF。图片用 PNG、JPG 或 JPEG。文字最多 75 个字", listOf("pdf"),
        "请选择 PDF 文件", "请先选择一份 PDF", "一次一份 PDF", 1, 1, "选择 PDF", "下载水印文档", "watermark"
    ),
    DocTool(
        "document-compress", "PDF 处理与识别", "文档压缩", "选一个 PDF、DOCX、XLSX 或 PPTX，压缩后保存成原格式", listOf("pdf", "docx", "xlsx", "pptx"),
        "请选择 PDF、DOCX、XLSX 或 PPTX 文件", "请先选择一份文档", "一次一份文档", 1, 1, "选择文档", "下载压缩文档", "ratio"
    ),
    DocTool(
        "image-to-text", "PDF 处理与识别", "图片转文字", "收 JPG、JPEG、PNG，不超过 20 MB。默认保存成 DOCX。识别可能缺字或错字",
        listOf("jpg", "jpeg", "png"),
        "请选择 JPG、JPEG 或 PNG 图片", "请先选择一张图片", "一次一张图片", 1, 1, "选择图片", "下载识别结果", "text"
    )
)

/**
 * Returns null for an unknown id. If two entries share an id, the first one in docTools wins.
 */
fun docTool(id: String): DocTool? = docTools.find { it.id == id }

/**
 * A tool whose group is not one of these four labels shows up in no group. A label with no tools
 * still appears, paired with an empty list.
 */
fun docGroups(): List<Pair<String, List<DocTool>>> = listOf("文库下载", "PDF 转其他格式", "其他格式转 PDF", "PDF 处理与识别").map {
    it to docTools.filter { tool -> tool.group == it }
}

/**
 * Keeps the text after the last dot and lowercases it, so "Report.PDF" gives "pdf" and "a.tar.gz"
 * gives "gz". A name with no dot gives an empty string.
 */
fun fileExt(name: String): String = name.substringAfterLast('.', "").lowercase()

/**
 * Checks run in a fixed order: too few files, too many, wrong extension, then size. Only the first
 * failure is returned. Names and sizes are checked as separate lists.
 */
fun selectionError(tool: DocTool, names: List<String>, sizes: List<Long>): String? = when {
    names.size < tool.minFiles -> tool.countMessage
    names.size > tool.maxFiles -> tool.limitMessage
    names.any { fileExt(it) !in tool.exts } -> tool.reject
    else -> sizeError(sizes)
}

/**
 * Comparing total against the limit minus size, rather than adding first, keeps the sum from
 * overflowing. For example, with 12 MiB then 9 MiB, the second step sees 12 MiB > 11 MiB and
 * reports the combined limit. An empty list returns null.
 */
fun sizeError(sizes: List<Long>): String? {
    var total = 0L
    for (size in sizes) {
        if (size <= 0) return "文件是空的"
        if (size > DOC_LIMIT_BYTES) return "单个文件不能超过 20 MB"
        if (total > DOC_LIMIT_BYTES - size) return "文件合计不能超过 20 MB"
        total += size
    }
    return null
}

/**
 * Every mode other than "text" is handled as image mode. Text is trimmed first, so the 75 limit
 * counts UTF-16 units after trimming, and inner line breaks are still rejected.
 */
fun watermarkError(mode: String, text: String, markName: String): String? = if (mode == "text") {
    val value = text.trim()
    when {
        value.isEmpty() -> "请填写水印文字"
        value.length > 75 || value.any { it == '\n' || it == '\r' || it == '\u0000' } -> "水印文字最多 75 个字，并且不能换行"
        else -> null
    }
} else if (markName.isBlank()) {
    "请上传水印图片"
} else when (fileExt(markName)) {
    "png", "jpg", "jpeg" -> null
    else -> "水印图片请用 PNG、JPG 或 JPEG"
}

/**
 * Only tools whose extra is "pages" need page text. The text is only tested for being non-blank;
 * the ranges are not parsed here.
 */
fun pagesError(tool: DocTool, pages: String): String? {
    if (tool.extra != "pages") return null
    return if (pages.trim().isEmpty()) "请填写页码，例如 1-3,5" else null
}

/**
 * The wenku id is checked before the group rules, so it always gets its own label.
 */
fun busyLabel(tool: DocTool): String = when {
    tool.id == "wenku" -> "正在下载…"
    tool.group == "PDF 转其他格式" || tool.group == "其他格式转 PDF" -> "正在转换…"
    else -> "正在处理…"
}

/**
 * Drops any #fragment and any trailing slashes on the path, then rebuilds path plus query. For
 * example, ".../view/<16-64 hex>/?x=1#top" becomes ".../view/<hex>?x=1" and matches. Matching is
 * case-sensitive for the scheme and host.
 */
fun wenkuUrlError(raw: String): String? {
    val value = raw.trim()
    if (value.isEmpty()) return "请粘贴文档链接"
    val body = value.substringBefore('#')
    val query = body.takeIf { '?' in it }?.substringAfter('?')
    val path = body.substringBefore('?').trimEnd('/')
    val normalized = if (query == null) path else "$path?$query"
    val pattern = Regex("^https://wenku\\.baidu\\.com(/view/[0-9a-fA-F]{16,64}(?:\\.html)?)(?:\\?[^#]*)?$")
    return if (pattern.matches(normalized)) null
    else "请粘贴 https://wenku.baidu.com/view/ 开头的文档链接"
}

/**
 * The stem is the part before the last dot, or the whole name if there is no dot. A blank stem
 * becomes "document". Each run of forbidden characters turns into one underscore, so "a::b.pdf"
 * gives "a_b".
 */
fun fallbackName(tool: DocTool, sourceName: String, output: String, separate: String): String {
    val stem = sourceName.substringBeforeLast('.').ifBlank { "document" }
        .replace(Regex("[\\\\/:*?\"<>|]+"), "_")
    // A separate value of "1" makes a split produce a zip. document-compress keeps the source
    // extension, so "a.docx" gives "a.docx", and uses pdf if the source has none.
    val ext = when (tool.id) {
        "pdf-split" -> if (separate == "1") "zip" else "pdf"
        "pdf-to-images" -> "zip"
        "pdf-to-excel" -> "xlsx"
        "pdf-to-ppt" -> "pptx"
        "document-compress" -> fileExt(sourceName).ifBlank { "pdf" }
        "image-to-text" -> if (output == "txt") "txt" else "docx"
        "wenku" -> if (output == "original") "bin" else "docx"
        "pdf" -> "docx"
        else -> "pdf"
    }
    return "$stem.$ext"
}

/**
 * Expects lowercase extensions. Any other value, including the "bin" that fallbackName can
 * produce, maps to application/octet-stream.
 */
fun docMime(ext: String): String = when (ext) {
    "pdf" -> "application/pdf"
    "doc" -> "application/msword"
    "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    "xls" -> "application/vnd.ms-excel"
    "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
    "ppt" -> "application/vnd.ms-powerpoint"
    "jpg", "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    "bmp" -> "image/bmp"
    "tiff" -> "image/tiff"
    "txt" -> "text/plain"
    "zip" -> "application/zip"
    else -> "application/octet-stream"
}

/**
 * filename* is tried before filename. substringAfter("''") drops a charset''language prefix, or
 * keeps the whole value if there is none. If decoding leaves it blank, the plain filename is tried
 * next, and the fallback comes last.
 */
fun filenameFromDisposition(header: String?, fallback: String): String {
    val safeFallback = sanitizeFilename(fallback)
    if (header.isNullOrBlank()) return safeFallback
    dispositionValue(header, "filename*")?.let {
        val encoded = it.substringAfter("''", it)
        val decoded = percentDecode(encoded).trim()
        if (decoded.isNotEmpty()) return sanitizeFilename(decoded)
    }
    dispositionValue(header, "filename")?.trim()?.takeIf { it.isNotEmpty() }?.let {
        return sanitizeFilename(it)
    }
    return safeFallback
}

/**
 * Compares names exactly after trimming and ignoring case, so asking for "filename" never matches
 * "filename*". The first matching part wins, and its surrounding quotes are stripped.
 */
private fun dispositionValue(header: String, key: String): String? =
    header.split(';').firstNotNullOfOrNull { part ->
        val separator = part.indexOf('=')
        if (separator < 0) return@firstNotNullOfOrNull null
        val name = part.substring(0, separator).trim()
        if (!name.equals(key, ignoreCase = true)) return@firstNotNullOfOrNull null
        part.substring(separator + 1).trim().trim('"')
    }

// Turns %XX escapes into raw bytes and reads the result as UTF-8.
private fun percentDecode(input: String): String {
    val out = ArrayList<Byte>()
    // ISO-8859-1 encodes each char up to U+00FF as one byte, so byte indexes line up with the
    // substring indexes taken from input.
    val bytes = input.toByteArray(Charsets.ISO_8859_1)
    var index = 0
    while (index < bytes.size) {
        // A '%' without two hex digits after it is kept as a literal byte.
        if (bytes[index] == '%'.code.toByte() && index + 2 < bytes.size) {
            val value = input.substring(index + 1, index + 3).toIntOrNull(16)
            if (value != null) {
                // toByte keeps the low 8 bits, so 0xE6 is stored as a negative Byte with the same
                // bit pattern.
                out.add(value.toByte())
                index += 3
                continue
            }
        }
        out.add(bytes[index])
        index += 1
    }
    // Bytes that are not valid UTF-8 are decoded as replacement characters.
    return String(out.toByteArray(), Charsets.UTF_8)
}

fun sanitizeFilename(name: String): String {
    // Control characters and Windows-forbidden characters are replaced one by one, without
    // collapsing runs.
    val cleaned = name.map { ch ->
        if (ch.code < 32 || ch in "\\/:*?\"<>|") '_' else ch
    }.joinToString("").trim()
    if (cleaned.isEmpty()) return "document"
    // Takes the text before the first dot, so "con.txt" becomes "_con.txt".
    val stem = cleaned.substringBefore('.')
    // Reserved base names get a leading underscore.
    val reserved = setOf("CON", "PRN", "AUX", "NUL") + (1..9).flatMap { listOf("COM$it", "LPT$it") }
    val output = if (reserved.any { it.equals(stem, ignoreCase = true) }) "_$cleaned" else cleaned
    // Cutting to 180 characters can drop the extension from a very long name.
    return if (output.length > 180) output.take(180) else output
}
