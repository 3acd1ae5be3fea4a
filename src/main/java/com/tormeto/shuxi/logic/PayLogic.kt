/*
 * Sorts catalog products into groups by billing type, reconciles saved product and channel picks
 * against the catalog, and turns products and orders into display text and navigation decisions.
 * syncPayPicks builds on the group filters. The label helpers format counts, prices and
 * countdowns. For an order, mergePayOrder folds each new state into the held one, and the should-,
 * title and body helpers read its status and payMode. No state is kept between calls, and
 * formatPayRemain takes the clock as a parameter.
 */
package com.tormeto.shuxi.logic

import com.tormeto.shuxi.model.PayCatalog
import com.tormeto.shuxi.model.PayChannel
import com.tormeto.shuxi.model.PayOrder
import com.tormeto.shuxi.model.PayProduct

import java.text.NumberFormat
import java.time.OffsetDateTime
import java.util.Locale

internal fun usageProducts(catalog: PayCatalog): List<PayProduct> {
    return catalog.products.filter { it.billingType == "usage" || it.billingType == "addon" }
}

internal fun planProducts(catalog: PayCatalog): List<PayProduct> {
    return catalog.products.filter { it.billingType == "monthly" || it.billingType == "yearly" }
}

internal fun aiProducts(catalog: PayCatalog): List<PayProduct> {
    return catalog.products.filter { it.billingType == "ai_credit" }
}

/**
 * Union of the usage and plan groups in catalog order; ai_credit products are left out, so a
 * parser pick can never be an AI product.
 */
internal fun parserProducts(catalog: PayCatalog): List<PayProduct> {
    return catalog.products.filter {
        it.billingType == "usage" || it.billingType == "addon" || it.billingType == "monthly" || it.billingType == "yearly"
    }
}

// Keeps the current picks that still exist in the catalog and falls back to defaults otherwise.
internal fun syncPayPicks(catalog: PayCatalog, current: PayPicks): PayPicks {
    val parser = parserProducts(catalog)
    val usage = usageProducts(catalog)
    val plan = planProducts(catalog)
    val ai = aiProducts(catalog)
    // Fallback order is first usage product, then first plan product, then an empty string: with
    // only a yearly product Y and a stale pick, the result is Y.
    val parserProductId = current.parserProductId.takeIf { id -> parser.any { it.productId == id } }
        ?: (usage.firstOrNull() ?: plan.firstOrNull())?.productId ?: ""
    // When the saved usage pick is gone, the parser pick is preferred if it is itself a usage
    // product, keeping both picks equal; a plan parser pick falls through to the first usage
    // product.
    val usageProductId = current.usageProductId.takeIf { id -> usage.any { it.productId == id } }
        ?: usage.firstOrNull { it.productId == parserProductId }?.productId
        ?: usage.firstOrNull()?.productId
        ?: ""
    val aiProductId = current.aiProductId.takeIf { id -> ai.any { it.productId == id } }
        ?: ai.firstOrNull()?.productId ?: ""
    // If no channel is enabled, the first channel is used even though disabled; an empty channel
    // list yields an empty string.
    val defaultChannel = catalog.channels.firstOrNull { it.enabled }?.channel
        ?: catalog.channels.firstOrNull()?.channel ?: ""
    // A saved channel survives only if it exists and is enabled, so a channel disabled since the
    // last sync is replaced.
    val parserChannel = current.parserChannelId.takeIf { id -> catalog.channels.any { it.channel == id && it.enabled } }
        ?: defaultChannel
    val aiChannel = current.aiChannelId.takeIf { id -> catalog.channels.any { it.channel == id && it.enabled } }
        ?: defaultChannel
    return PayPicks(parserProductId, usageProductId, aiProductId, parserChannel, aiChannel)
}

internal fun findProduct(products: List<PayProduct>, id: String): PayProduct? {
    return products.firstOrNull { it.productId == id }
}

internal fun findChannel(channels: List<PayChannel>, id: String): PayChannel? {
    return channels.firstOrNull { it.channel == id }
}

internal fun formatCount(amount: Int): String {
    // Locale.US fixes comma grouping regardless of the device locale: 300000 becomes "300,000".
    return NumberFormat.getIntegerInstance(Locale.US).format(amount)
}

internal fun usageLabel(product: PayProduct?): String {
    val amount = product?.quotaAmount ?: 0
    if (amount > 0) return formatCount(amount) + " 次"
    // Title falls back to productId, then to a fixed label, which a null product also gets; a
    // fixed leading prefix is then removed and whitespace trimmed.
    return (product?.title?.ifBlank { product.productId }?.ifBlank { "按次" } ?: "按次")
        .removePrefix("按量")
        .trim()
}

internal fun priceUnit(product: PayProduct): String {
    return when (product.billingType) {
        "monthly" -> " / 30 天"
        "yearly" -> " / 年"
        else -> ""
    }
}

internal fun planQuotaText(product: PayProduct): String {
    if (product.quotaAmount > 0) return formatCount(product.quotaAmount) + " 次"
    return product.desc
}

/**
 * Any billing type other than monthly or yearly gets the per-use text; the quotas quoted are fixed
 * text, not read from the catalog.
 */
internal fun payLead(billingType: String): String {
    return when (billingType) {
        "monthly" -> "当前是包月，每 30 天含 300,000 次。用完可以加购，也可以续费或升级到包年。"
        "yearly" -> "当前是包年，365 天含 3,600,000 次。用完可以加购，也可以续费。不能降级到包月或按次。"
        else -> "当前按次使用。可以购买次数，也可以升级到包月或包年。"
    }
}

internal fun payButtonLabel(busy: Boolean, price: String): String {
    if (busy) return "正在创建订单…"
    return "支付 ¥" + price.ifBlank { "-" }
}

internal fun formatPayRemain(expireAt: String?, now: Long = System.currentTimeMillis()): String {
    if (expireAt.isNullOrBlank()) return ""
    // Text without an offset, or otherwise unparseable, yields an empty string instead of
    // throwing.
    val expire = runCatching { OffsetDateTime.parse(expireAt).toInstant().toEpochMilli() }.getOrNull()
    if (expire == null) return ""
    // Remaining time is clamped at zero and rounded up to whole seconds: 61001 ms gives 62 s,
    // shown as "1:02"; an expired order shows "0:00".
    val sec = (expire - now).coerceAtLeast(0L).let { ((it + 999) / 1000) }
    return "请在 ${sec / 60}:${(sec % 60).toString().padStart(2, '0')} 内完成支付"
}

// Keeps the previous QR image when the new order state carries none.
internal fun mergePayOrder(current: PayOrder?, next: PayOrder): PayOrder {
    if (current == null) return next
    // Every field comes from next except a blank qrImage, which is filled from current.
    return next.copy(qrImage = next.qrImage.ifBlank { current.qrImage })
}

internal fun shouldOpenPayPage(order: PayOrder): Boolean {
    // Any mode besides qr and app, including blank or unknown, opens the page; with
    // shouldLaunchAlipay at most one is true per order.
    return order.payMode !in setOf("qr", "app") &&
        order.payUrl.isNotBlank() &&
        order.status != "delivered" &&
        order.status != "closed"
}

internal fun shouldLaunchAlipay(order: PayOrder): Boolean {
    return order.payMode == "app" &&
        order.payUrl.isNotBlank() &&
        order.status != "delivered" &&
        order.status != "closed"
}

internal fun alipayResultNote(status: String): String {
    return when (status) {
        "8000", "9000" -> ""
        "6001" -> "支付已取消，可以点前往支付重新打开支付宝。"
        "6002" -> "网络连接出错，请点前往支付重试。"
        else -> "没有完成支付，请点前往支付重试。"
    }
}

internal fun payDialogTitle(order: PayOrder): String {
    return when {
        order.status == "delivered" -> "支付成功"
        order.payMode == "qr" -> "扫码支付"
        order.payMode == "app" -> "支付宝支付"
        else -> "前往收银台"
    }
}

internal fun payDialogBody(order: PayOrder): String {
    // Status branches come first, so outcomes override mode text; paid and closed show the order
    // remark unless blank, and closed maps its timeout remark to the standard timeout text.
    return when {
        order.status == "delivered" -> "次数已到账，可以继续使用。"
        order.status == "paid" -> order.remark.ifBlank { "已收到付款，正在确认权益。" }
        order.status == "closed" -> if (order.remark == "超时未支付" || order.remark.isBlank()) "订单已超时关闭，请重新下单。" else order.remark
        order.payMode == "qr" -> "请使用" + (order.payChannelLabel.ifBlank { "手机" }) + "扫码，支付成功后会自动到账。"
        order.payMode == "app" -> "已打开支付宝。付款后回到这里，会自动确认到账。"
        else -> "已打开支付页面。完成付款后，这里会自动确认到账。"
    }
}

internal fun safeTradeNo(value: String): String? {
    val text = value.trim()
    // Only trimmed ASCII letters, digits, underscore and hyphen pass: " ab-1 " returns "ab-1",
    // while "a b" or blank returns null.
    if (text.isEmpty() || !text.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' || it == '-' }) return null
    return text
}
