/*
 * Turns server response bodies into the app's model objects using org.json, and turns failed
 * responses into a readable message. unwrapOpen strips an outer code/data envelope, and its result
 * can be handed to any parse* function. Each parser reads keys with the opt* getters, so a missing
 * key becomes "", 0, false or an empty list instead of throwing. The private JSONArray helpers
 * treat a null array as empty and skip entries that are not objects, or that lack the value they
 * need.
 */
package com.tormeto.shuxi.data

import com.tormeto.shuxi.model.AiToolTrial
import com.tormeto.shuxi.model.AudioResult
import com.tormeto.shuxi.model.CaptchaInfo
import com.tormeto.shuxi.model.ChannelItem
import com.tormeto.shuxi.model.ChannelsInfo
import com.tormeto.shuxi.model.ConversionPage
import com.tormeto.shuxi.model.ConversionRecord
import com.tormeto.shuxi.model.ParsePage
import com.tormeto.shuxi.model.ParseRecord
import com.tormeto.shuxi.model.ParseResult
import com.tormeto.shuxi.model.PayCatalog
import com.tormeto.shuxi.model.PayChannel
import com.tormeto.shuxi.model.PayOrder
import com.tormeto.shuxi.model.PayProduct
import com.tormeto.shuxi.model.QuotaInfo
import com.tormeto.shuxi.model.ToolStatus
import com.tormeto.shuxi.model.VideoQuality
import org.json.JSONArray
import org.json.JSONObject

/** 把响应体里的错误信息拣成一句人话。 */
internal fun errorDetail(text: String): String {
    // Whitespace-only bodies count as empty, and the caller then gets "" so it can fall back to
    // its own text.
    val t = text.trim()
    if (t.isEmpty()) return ""
    // A body that is not a JSON object makes the constructor throw; runCatching turns that into
    // null, and the raw text comes back capped at 200 characters, e.g. an HTML error page.
    val body = runCatching { JSONObject(t) }.getOrNull() ?: return t.take(200)
    when (val detail = body.opt("detail")) {
        is String -> if (detail.isNotBlank()) return detail
        is JSONArray -> {                    // detail 也可能是数组，取第一条非空 msg
            // Example: {"detail":[{"loc":[],"msg":"field required"}]} returns "field required";
            // entries that are not objects are skipped.
            for (i in 0 until detail.length()) {
                val msg = detail.optJSONObject(i)?.optString("msg").orEmpty()
                if (msg.isNotBlank()) return msg
            }
        }
    }
    // Reached when detail is absent, blank, another type, or an array with no usable msg; the
    // top-level msg is tried next, and then the raw text.
    val msg = body.optString("msg")
    if (msg.isNotBlank()) return msg
    return t.take(200)
}

/** 非 2xx 响应 → 可读错误文案。 */
internal fun mapStatus(status: Int, body: String): String {
    // The server's detail always wins; each fixed text only fills in when errorDetail returns
    // blank, e.g. status 401 with an empty body.
    val d = errorDetail(body)
    return when (status) {
        401 -> d.ifBlank { "登录已失效，请重新登录" }
        402 -> d.ifBlank { "次数不足或已到期，请前往账户续费" }
        403 -> d.ifBlank { "当前账号无权使用该功能" }
        404 -> d.ifBlank { "任务不存在或已过期" }
        422 -> d.ifBlank { "请求失败（422）" }
        else -> d.ifBlank { "请求失败（$status）" }
    }
}

/**
 * Example: {"code":0,"data":{"a":1}} returns {"a":1}. If there is no code key, or data is an array
 * or missing, the whole top object is returned. Invalid JSON throws JSONException.
 */
internal fun unwrapOpen(body: String): JSONObject {
    if (body.isBlank()) return JSONObject()
    val top = JSONObject(body)
    val data = top.opt("data")
    return if (top.has("code") && data is JSONObject) data else top
}

/**
 * The limit and remaining count use intOrNull, so absent or null means unknown rather than 0. Used
 * count and balances default to 0, and a blank expires_at becomes null.
 */
internal fun parseQuota(json: JSONObject): QuotaInfo = QuotaInfo(
    billingType = json.optString("billing_type"),
    quotaLimit = json.intOrNull("quota_limit"),
    usedCount = json.optInt("used_count"),
    remaining = json.intOrNull("remaining"),
    expiresAt = json.optString("expires_at").ifBlank { null },
    addonBalance = json.optInt("addon_balance"),
    status = json.optString("status"),
    downloadEnabled = json.optBoolean("download_enabled"),
    name = json.optString("name"),
    aiCreditBalance = json.optInt("ai_credit_balance"),
    trials = json.optJSONArray("ai_tool_trials").toTrials()
)

/**
 * Rows that are not objects are dropped, so rows.size can be smaller than the array length.
 */
internal fun parseConversionPage(json: JSONObject): ConversionPage {
    val arr = json.optJSONArray("data") ?: JSONArray()
    val items = (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        ConversionRecord(
            id = o.optLong("id"),
            tool = o.optString("tool"),
            toolName = o.optString("tool_name"),
            title = o.optString("title"),
            status = o.optString("status"),
            errorMessage = o.optString("error_message"),
            outputName = o.optString("output_name"),
            downloadable = o.optBoolean("downloadable"),
            hasCover = o.optBoolean("has_cover"),
            preview = o.optString("preview"),
            createdAt = o.optString("created_at")
        )
    }
    // Missing pager fields default to page 1 of 1, so a bare list still reads as a single complete
    // page.
    return ConversionPage(
        currentPage = json.optInt("current_page", 1),
        lastPage = json.optInt("last_page", 1),
        total = json.optInt("total"),
        rows = items
    )
}

/** stage 为空时回退到 runpod_status。 */
internal fun parseToolStatus(json: JSONObject): ToolStatus {
    val stage = json.optString("stage").ifBlank { json.optString("runpod_status") }
    return ToolStatus(
        taskId = json.optString("task_id"),
        status = json.optString("status"),
        url = json.optString("url"),
        error = json.optString("error"),
        stage = stage,
        text = json.optString("text"),
        results = json.optJSONArray("results").toAudioResults()
    )
}

/**
 * Entries without a url are dropped, and a blank label falls back to the default "音频" text.
 */
private fun JSONArray?.toAudioResults(): List<AudioResult> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { i ->
        val o = optJSONObject(i) ?: return@mapNotNull null
        val url = o.optString("url")
        if (url.isBlank()) return@mapNotNull null
        AudioResult(
            kind = o.optString("kind"),
            label = o.optString("label").ifBlank { "音频" },
            url = url
        )
    }
}

/**
 * If both arrays are missing, both lists are empty. Example: all=[a(callable=true),
 * b(callable=false)] with no callable key gives callable=[a].
 */
internal fun parseChannels(json: JSONObject): ChannelsInfo {
    val all = json.optJSONArray("all").toChannels()
    val callable = json.optJSONArray("callable").toChannels()
        .ifEmpty { all.filter { it.callable } }   // callable 缺省时回退到 all 里 callable=true 的项
    return ChannelsInfo(
        callable = callable,
        all = all.ifEmpty { callable }            // all 缺省时回退到 callable
    )
}

private fun JSONArray?.toChannels(): List<ChannelItem> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { i ->
        val o = optJSONObject(i) ?: return@mapNotNull null
        ChannelItem(
            channelKey = o.optString("channel_key"),
            name = o.optString("name"),
            category = o.optString("category"),
            enabled = o.optBoolean("enabled"),
            callable = o.optBoolean("callable")
        )
    }
}

/**
 * Separates a missing or JSON-null key from a real 0. {"quota_limit":null} gives null, while
 * optInt alone would give 0.
 */
private fun JSONObject.intOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

/**
 * Each list field goes through a helper that treats a null array as empty, so a sparse payload
 * still builds a full ParseResult.
 */
internal fun parseResult(json: JSONObject): ParseResult {
    return ParseResult(
        requiresChoice = json.optBoolean("requires_choice"),
        pageCount = json.optInt("page_count"),
        currentPage = json.optInt("current_page"),
        hasMore = json.optBoolean("has_more"),
        nextCursor = json.optString("next_cursor"),
        title = json.optString("title"),
        contentType = json.optString("content_type"),
        url = json.optString("url"),
        image = json.optString("image"),
        images = json.optJSONArray("images").toStrings(),
        videos = json.optJSONArray("videos").toStrings(),
        itemTitles = json.optJSONArray("item_titles").toStrings(),
        itemCovers = json.optJSONArray("item_covers").toStrings(),
        texts = json.optJSONArray("texts").toStrings(),
        videoQualities = json.optJSONArray("video_qualities").toQualities(),
        videoSizes = json.optJSONArray("video_sizes").toLongs(),
        playToken = json.optString("play_token"),
        foreignDownload = json.optBoolean("foreign_download"),
        status = json.optString("status"),
        taskId = json.optString("task_id"),
        completed = json.optInt("completed"),
        total = json.optInt("total"),
        error = json.optString("error")
    )
}

/**
 * Blank or null-like entries are removed, so every later entry moves down one index. Example:
 * ["a","","b"] gives ["a","b"].
 */
private fun JSONArray?.toStrings(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { i -> optString(i).takeIf { it.isNotBlank() } }
}

private fun JSONArray?.toLongs(): List<Long> {
    if (this == null) return emptyList()
    // JSON null entries are skipped, and non-numeric entries become 0 through optLong.
    return (0 until length()).mapNotNull { i -> if (isNull(i)) null else optLong(i) }
}

private fun JSONArray?.toTrials(): List<AiToolTrial> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { i ->
        val o = optJSONObject(i) ?: return@mapNotNull null
        // A trial without a tool_code is dropped, because the code is the only key that identifies
        // the tool.
        val code = o.optString("tool_code").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        AiToolTrial(
            toolCode = code,
            toolName = o.optString("tool_name"),
            trialLimit = o.optInt("trial_limit"),
            trialRemaining = o.optInt("trial_remaining")
        )
    }
}

private fun JSONArray?.toQualities(): List<VideoQuality> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { i ->
        val o = optJSONObject(i) ?: return@mapNotNull null
        VideoQuality(
            name = o.optString("name"),
            label = o.optString("label"),
            definition = o.optString("definition"),
            url = o.optString("url"),
            videos = o.optJSONArray("videos").toStrings()
        )
    }
}

/**
 * When data is missing, arr is null and the range is 0 until 0, so the arr!! inside the lambda is
 * reached only for a non-null array.
 */
internal fun parsePage(json: JSONObject): ParsePage {
    val arr = json.optJSONArray("data")
    val list = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
        val o = arr!!.optJSONObject(i) ?: return@mapNotNull null
        ParseRecord(
            id = o.optLong("id"),
            url = o.optString("url"),
            noWaterMarkUrl = o.optString("no_water_mark_url"),
            imageUrl = o.optString("image_url"),
            title = o.optString("title"),
            contentType = o.optString("content_type"),
            galleryImages = o.optJSONArray("gallery_images").toStrings(),
            galleryVideos = o.optJSONArray("gallery_videos").toStrings(),
            mediaUrl = o.optString("media_url"),
            host = o.optString("host"),
            createdAt = o.optString("created_at"),
            updatedAt = o.optString("updated_at")
        )
    }
    return ParsePage(
        currentPage = json.optInt("current_page", 1),
        lastPage = json.optInt("last_page", 1),
        total = json.optInt("total"),
        data = list
    )
}

internal fun parseCaptcha(json: JSONObject): CaptchaInfo {
    val captchaId = json.optString("captchaId")
    val pic = json.optString("picPath")
    // A bare base64 payload gets the data:image/png;base64, prefix so it can be used as a data
    // URI; a value that already starts with data: is kept as it is.
    val picPath = if (pic.isBlank()) "" else if (pic.startsWith("data:")) pic else "data:image/png;base64,$pic"
    // Both an id and an image are required; without either one the captcha cannot be shown or
    // submitted, so ApiException is thrown.
    if (captchaId.isBlank() || picPath.isBlank()) throw ApiException("验证码加载失败")
    // openCaptcha 缺失或无法识别时按开启处理
    val open = json.optBoolean("openCaptcha", true)
    // open defaults to true when openCaptcha is missing, so the captcha step is shown unless the
    // server turns it off.
    return CaptchaInfo(captchaId, picPath, open)
}

// ---- 支付 ----

internal fun parsePayCatalog(json: JSONObject): PayCatalog = PayCatalog(
    billingType = json.optString("billing_type"),
    channels = json.optJSONArray("channels").toPayChannels(),
    products = json.optJSONArray("products").toPayProducts()
)

/**
 * Prices stay strings as sent and are never parsed as numbers here. Missing fields become "", so
 * callers check payUrl or qrImage for blankness.
 */
internal fun parsePayOrder(json: JSONObject): PayOrder = PayOrder(
    outTradeNo = json.optString("out_trade_no"),
    payChannelLabel = json.optString("pay_channel_label"),
    productTitle = json.optString("product_title"),
    priceYuan = json.optString("price_yuan"),
    status = json.optString("status"),
    payMode = json.optString("pay_mode"),
    payUrl = json.optString("pay_url"),
    qrImage = json.optString("qr_image"),
    remark = json.optString("remark"),
    expireAt = json.optString("expire_at")
)

/**
 * Disabled channels are kept with their reason text, so the caller decides how to show them
 * instead of them being filtered out.
 */
private fun JSONArray?.toPayChannels(): List<PayChannel> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { i ->
        val o = optJSONObject(i) ?: return@mapNotNull null
        PayChannel(
            channel = o.optString("channel"),
            name = o.optString("name"),
            enabled = o.optBoolean("enabled"),
            mode = o.optString("mode"),
            reason = o.optString("reason")
        )
    }
}

/**
 * Products keep their own billing_type next to the catalog's, and quota_amount defaults to 0 when
 * absent.
 */
private fun JSONArray?.toPayProducts(): List<PayProduct> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { i ->
        val o = optJSONObject(i) ?: return@mapNotNull null
        PayProduct(
            productId = o.optString("product_id"),
            title = o.optString("title"),
            desc = o.optString("desc"),
            billingType = o.optString("billing_type"),
            quotaAmount = o.optInt("quota_amount"),
            priceYuan = o.optString("price_yuan")
        )
    }
}
