/*
 * Helpers for cloud image, audio and video tools. A CloudTool plus a brush flag picks the
 * entitlement channel and billing code (activeChannel, activeCredit), and those results feed
 * toolCallable and aiCreditBlocked. The same pair also picks the poll endpoint and the poll
 * timeout. Uploads run guessMime, then mediaKind, then uploadPath. mapBrush turns view touches
 * into image pixels, and toolMenu builds the menu. Nothing is mutable; the only shared state is
 * the fixed token list and extension sets.
 */
package com.tormeto.shuxi.logic

import com.tormeto.shuxi.model.ChannelsInfo
import com.tormeto.shuxi.model.QuotaInfo

/** 按 id 查找云端工具，找不到返回 null。 */
fun cloudTool(id: String): CloudTool? = CloudTool.entries.firstOrNull { it.id == id }

/** 从会员权益 [ChannelsInfo] 判断某条通道是否可调用；[channels] 为空时默认允许。 */
fun toolCallable(channels: ChannelsInfo?, channelKey: String): Boolean {
    if (channels == null) return true
    // When channels is non-null, a key missing from channels.all counts as not callable, which is
    // stricter than the allow-all case for null channels.
    return channels.all.firstOrNull { it.channelKey == channelKey }?.callable ?: false
}

/** 不可调用时的友好提示。 */
fun toolDisabledHint(tool: CloudTool, brush: Boolean): String = when {
    // The brush case must stay above the plain Watermark case, or the brush hint could never be
    // returned.
    tool == CloudTool.Watermark && brush -> "画笔精修尚未开通，请联系管理员开启。"
    tool == CloudTool.Watermark -> "AI 去除尚未开通，请联系管理员开启。"
    else -> "该功能尚未开通，请联系管理员开启。"
}

/**
 * 当前生效的权益通道键：AI 去除 + 画笔精修时用画笔精修通道，其余用工具自身的 [CloudTool.channelKey]。
 */
fun activeChannel(tool: CloudTool, brush: Boolean): String =
    if (tool == CloudTool.Watermark && brush) "image_brush" else tool.channelKey

/**
 * 当前生效的计费码：AI 去除 + 画笔精修时用画笔精修计费码。
 * 非画笔精修始终用工具自身计费码；免费工具（[CloudTool.creditCode] 为空）返回 null。
 */
fun activeCredit(tool: CloudTool, brush: Boolean): String? =
    if (tool == CloudTool.Watermark && brush) "image_brush" else tool.creditCode

/**
 * 付费闸门：当前可用次数（工具余额 + 试用剩余）是否耗尽。
 * [toolCode] 为本次请求选用的计费码。
 */
fun aiCreditBlocked(quota: QuotaInfo?, toolCode: String?): Boolean {
    if (toolCode.isNullOrBlank() || quota == null) return false
    // Any positive balance unblocks the request whatever the trial state.
    if (quota.aiCreditBalance > 0) return false
    // With no trial record for this code, the request is not blocked. Only zero balance together
    // with an existing trial at 0 or below blocks, e.g. balance 0 and trialRemaining 0 gives true.
    val trial = quota.trials.firstOrNull { it.toolCode == toolCode } ?: return false
    return trial.trialRemaining <= 0
}

/** 后端"次数不足"类提示的关键字（任一即为付费类阻断）。 */
private val AI_CREDIT_TOKENS = listOf(
    "体验次数已用完", "请购买工具额度", "今日解析次数已用完", "今日工具次数已用完",
    "调用次数已用尽", "次数不足或已到期",
)

/** 轮询超时预算（毫秒）：AI 去除或画笔精修约 5 分钟，其余约 30 分钟。 */
fun pollTimeoutMs(tool: CloudTool, brush: Boolean): Long =
    if (tool == CloudTool.Watermark || brush) 5 * 60 * 1000L else 30 * 60 * 1000L

/** 轮询进度文案的人话映射：归一化短码 → 中文等待态；未知短码含中文则原样透传，否则回通用文案。 */
fun describeProgress(raw: String, tool: CloudTool): String {
    // Trims the input, uppercases it, and joins runs of spaces or hyphens with "_". For example, "
    // in-queue " becomes "IN_QUEUE" and "In Progress" becomes "IN_PROGRESS"; a blank raw becomes
    // "" and gets the tool-specific wording.
    val key = raw.trim().uppercase().replace(Regex("[\\s-]+"), "_")
    // For an unmatched key, raw is passed through unchanged if it contains any character in
    // U+4E00..U+9FFF; otherwise the generic text is used.
    return when (key) {
        "QUEUED", "IN_QUEUE" -> "排队中…"
        "CHECKING" -> "正在检查文件…"
        "EXTRACTING" -> "正在提取音频…"
        "TRANSCRIBING" -> "正在识别文字…"
        "PENDING", "PROCESSING", "IN_PROGRESS", "" ->
            when (tool) {
                CloudTool.Background, CloudTool.VideoBackground -> "正在去除背景…"
                CloudTool.Denoise -> "正在降噪…"
                CloudTool.Vocal -> "正在分离人声…"
                CloudTool.Speech -> "正在识别文字…"
                else -> "正在处理…"
            }
        "SAVING", "COMPLETED" -> "正在保存结果…"
        else -> if (raw.any { it in '\u4e00'..'\u9fff' }) raw else "正在处理…"
    }
}

/** 后端是否返回了付费类阻断提示。 */
fun isAiCreditError(message: String): Boolean =
    AI_CREDIT_TOKENS.any { message.contains(it) }

/** 媒体上传：音频 / 图片 / 视频 三条独立上传路由。 */
fun mediaKind(mime: String, fileName: String): String {
    val m = mime.lowercase()
    // With no dot the extension is ""; "clip.final.MP3" gives "mp3".
    val ext = fileName.substringAfterLast('.', "").lowercase()
    return when {
        // The MIME prefix or the extension is enough on its own, so "video/mp4" with a ".wav" name
        // is audio. Audio wins over image, and everything else, including an empty MIME with an
        // unknown extension, is video.
        m.startsWith("audio") || ext in AUDIO_EXT -> "audio"
        m.startsWith("image") || ext in IMAGE_EXT -> "image"
        else -> "video"
    }
}

fun uploadPath(mime: String, fileName: String): String = when (mediaKind(mime, fileName)) {
    "audio" -> "/api/open/audio-upload"
    "image" -> "/api/open/media-upload"
    else -> "/api/open/video-upload"
}

/**
 * These sets are read only by mediaKind; guessMime keeps its own table, which has no flac, ogg or
 * wma entries.
 */
private val AUDIO_EXT = setOf("mp3", "wav", "m4a", "aac", "flac", "ogg", "wma")
private val IMAGE_EXT = setOf("jpg", "jpeg", "png", "webp", "gif")

/**
 * 按文件扩展名补真 MIME（供上传表单使用）。
 * 已是具体类型则原样返回；扩展名无法识别时返回 [fallback]，为空则用 `application/octet-stream`。
 */
fun guessMime(fileName: String, fallback: String): String {
    // Only a blank fallback or application/octet-stream leads to the extension lookup. For
    // example, ("a.png", "image/x-foo") returns "image/x-foo".
    if (fallback.isNotBlank() && fallback != "application/octet-stream") return fallback
    val ext = fileName.substringAfterLast('.', "").lowercase()
    return when (ext) {
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "m4a" -> "audio/mp4"
        "aac" -> "audio/aac"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        "mp4" -> "video/mp4"
        "mov" -> "video/quicktime"
        "mkv" -> "video/x-matroska"
        "webm" -> "video/webm"
        else -> fallback.ifBlank { "application/octet-stream" }
    }
}

/** 把画笔在显示坐标上的触点映射到原图像素坐标（与 [BrushPoint] 契约一致），越界 clamp。 */
fun mapBrush(
    touchX: Float, touchY: Float,
    imageWidth: Int, imageHeight: Int,
    viewWidth: Float, viewHeight: Float,
    brushSize: Float,
): BrushPoint? {
    // Rejecting non-positive sizes avoids division by zero and NaN below.
    if (imageWidth <= 0 || imageHeight <= 0 || viewWidth <= 0f || viewHeight <= 0f) return null
    // The radius is scaled by the horizontal ratio only and kept at 2 or more. For example,
    // brushSize 20 with image width 2000 and view width 500 gives 80.
    val r = (brushSize * imageWidth / viewWidth).coerceAtLeast(2f)
    return BrushPoint(
        (touchX / viewWidth * imageWidth).coerceIn(0f, imageWidth.toFloat()),
        (touchY / viewHeight * imageHeight).coerceIn(0f, imageHeight.toFloat()),
        r,
    )
}

/**
 * 媒体处理轮询路径。按工具 + 是否画笔精修分支到对应端点：
 * 普通去水印走 image-watermark-remove，画笔精修走 image-brush-remove，
 * 图片抠图走 image-bg-remove，视频抠图用 video-bg-remove，转文字走 speech-to-text，
 * 降噪 / 人声走 audio-process。
 */
fun pollPath(tool: CloudTool, brush: Boolean, taskId: String): String = when {
    // Checked before the plain Watermark case so that brush tasks poll the brush endpoint.
    tool == CloudTool.Watermark && brush -> "/api/open/image-brush-remove/$taskId"
    tool == CloudTool.Watermark -> "/api/open/image-watermark-remove/$taskId"
    tool == CloudTool.Background -> "/api/open/image-bg-remove/$taskId"
    tool == CloudTool.VideoBackground -> "/api/open/video-bg-remove/$taskId"
    tool == CloudTool.Speech -> "/api/open/speech-to-text/$taskId"
    else -> "/api/open/audio-process/$taskId"
}

/** 音频重算任务 type（降噪 / 人声）。 */
fun audioJobType(tool: CloudTool): String =
    if (tool == CloudTool.Vocal) "vocal-separation" else "audio-denoise"

/** 工具菜单：云端工具按固定顺序排列，中间插入本地功能「图片加水印」。 */
fun toolMenu(): List<ToolMenuItem> {
    val byId = CloudTool.entries.associateBy { it.id }
    return listOf(
        "watermark", "bg", "mark", "video-bg",
        "denoise", "vocal", "speech",
    ).map { t ->
        if (t == "mark") ToolMenuItem("mark", "图片加水印", "给图片加上文字或图片水印。", cloud = false, paid = false)
        else {
            // getValue throws if a listed id other than "mark" has no matching CloudTool.
            val tool = byId.getValue(t)
            // An item is marked paid exactly when the tool has a non-null creditCode.
            ToolMenuItem(tool.id, tool.label, tool.hint, cloud = true, paid = tool.creditCode != null)
        }
    }
}
