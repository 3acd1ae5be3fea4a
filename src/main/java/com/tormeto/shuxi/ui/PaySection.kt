/*
 * Renders the payment area from a PayUi state and forwards every tap to PayViewModel. It also
 * holds the two helpers that hand a payment off to another app. PayPanels shows a loading line, a
 * hint or the two purchase cards, then info and error text, and a dialog while ui.order is set.
 * The parser and AI cards each keep their own product and channel ids in PayUi. Their buy buttons
 * call startPay with "parser" or "ai", the same strings ui.paying is compared against to show
 * which card is busy. openPayUrl fires a view intent for a pay URL, and payWithAlipay runs the
 * SDK's payV2 off the main thread using an Activity unwrapped from the Context.
 */
package com.tormeto.shuxi.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alipay.sdk.app.PayTask
import com.tormeto.shuxi.logic.aiProducts
import com.tormeto.shuxi.logic.findChannel
import com.tormeto.shuxi.logic.findProduct
import com.tormeto.shuxi.logic.payButtonLabel
import com.tormeto.shuxi.logic.payDialogBody
import com.tormeto.shuxi.logic.payDialogTitle
import com.tormeto.shuxi.logic.payLead
import com.tormeto.shuxi.logic.planProducts
import com.tormeto.shuxi.logic.planQuotaText
import com.tormeto.shuxi.logic.priceUnit
import com.tormeto.shuxi.logic.usageLabel
import com.tormeto.shuxi.logic.usageProducts
import com.tormeto.shuxi.model.PayCatalog
import com.tormeto.shuxi.model.PayChannel
import com.tormeto.shuxi.model.PayOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 支付宝 App：包名，以及未安装时打开的下载页。 */
object AlipayClient {
    const val PACKAGE = "com.eg.android.AlipayGphone"
    const val alipayDownloadUrl = "https://d.alipay.com/"
}

/**
 * Open pay_url in a browser/Alipay. Returns true when something was launched.
 */
fun openPayUrl(context: Context, url: String): Boolean {
    // A blank URL returns false before any intent is built, so false covers both empty input and a
    // failed launch.
    if (url.isBlank()) return false
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // Any exception from startActivity, for example when no app can handle the URI, is caught and
    // turned into false instead of propagating.
    return runCatching {
        context.startActivity(intent)
        true
    }.getOrDefault(false)
}

/**
 * 把签名好的支付参数交给支付宝 SDK，在 IO 线程上等待结果。
 *
 * @return 支付宝返回的 `resultStatus`。
 *  没有拉起时（找不到 Activity）或 SDK 出错时返回空串。
 */
suspend fun payWithAlipay(context: Context, orderString: String): String {
    // PayTask is built from an Activity, so a context chain with no Activity, such as the
    // application context, returns "" without touching the SDK.
    val activity = findActivity(context) ?: return ""
    // payV2 blocks until the payment flow finishes, so it runs on Dispatchers.IO and the caller
    // resumes with the status afterwards.
    return withContext(Dispatchers.IO) {
        runCatching {
            val result = PayTask(activity).payV2(orderString, true)
            // Only resultStatus is kept. A missing key also gives "", the same value as an
            // exception or a missing Activity.
            result["resultStatus"].orEmpty()
        }.getOrDefault("")
    }
}

/**
 * Follows baseContext through ContextWrapper layers until it finds an Activity. For example, a
 * theme wrapper around an Activity resolves in two steps. It returns null once it reaches a
 * context that is not a wrapper.
 */
private fun findActivity(context: Context): Activity? {
    var current = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
/**
 * Pay panels alone, no card of their own, so they drop into whatever card their
 * context is in.
 */
@Composable
fun PayPanels(ui: PayUi, model: PayViewModel) {
    val catalog = ui.catalog
    // The loading text appears only while no catalog exists yet. A reload with a catalog already
    // present keeps the panels on screen.
    if (ui.loading && catalog == null) {
        Text("正在加载套餐…", color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else if (catalog == null) {
        // With no catalog and not loading, only a non-blank hint is shown; otherwise this branch
        // renders nothing.
        if (ui.hint.isNotBlank()) {
            Text(ui.hint, color = MaterialTheme.colorScheme.error)
        }
    } else {
        ParserPay(catalog, ui, model)
        AiPay(catalog, ui, model)
    }
    // Info and error lines show under whichever branch rendered above.
    if (ui.info.isNotBlank()) {
        Text(ui.info, color = MaterialTheme.colorScheme.primary)
    }
    if (ui.error.isNotBlank()) {
        Text(ui.error, color = MaterialTheme.colorScheme.error)
    }
    val order = ui.order
    // The dialog stays up as long as ui.order is non-null.
    if (order != null) {
        PayDialog(order, ui.remain, ui.openFailed, ui.payNote, model)
    }
}

@Composable
private fun ParserPay(catalog: PayCatalog, ui: PayUi, pay: PayViewModel) {
    val usage = usageProducts(catalog)
    val plans = planProducts(catalog)
    // Usage products come before plans, and one id, parserProductId, selects across both groups.
    // Picking a plan therefore deselects any usage choice.
    val products = usage + plans
    val selected = findProduct(products, ui.parserProductId)
    // The channel is null when the id matches no catalog channel, which keeps the buy button
    // disabled.
    val channel = findChannel(catalog.channels, ui.parserChannelId)

    PageCard {
        Text("解析套餐", style = MaterialTheme.typography.titleMedium)
        // The hint replaces the lead text only when the catalog has no products at all.
        Text(
            if (ui.hint.isNotBlank() && catalog.products.isEmpty()) ui.hint
            else payLead(catalog.billingType),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (usage.isNotEmpty()) {
            Text(
                if (usage.first().billingType == "addon") "加购次数" else "购买次数",
                style = MaterialTheme.typography.titleSmall,
            )
            usage.forEach { p ->
                ChoiceButton(
                    title = usageLabel(p),
                    price = "¥${p.priceYuan.ifBlank { "-" }}",
                    selected = p.productId == ui.parserProductId,
                    onClick = { pay.selectParser(p.productId) },
                )
            }
        }
        if (plans.isNotEmpty()) {
            Text("升级或续费", style = MaterialTheme.typography.titleSmall)
            plans.forEach { p ->
                ChoiceButton(
                    title = p.title.ifBlank { p.productId },
                    price = "¥${p.priceYuan.ifBlank { "-" }}${priceUnit(p)}",
                    subtitle = planQuotaText(p),
                    selected = p.productId == ui.parserProductId,
                    onClick = { pay.selectParser(p.productId) },
                )
            }
        }
        ChannelPicker(catalog.channels, ui.parserChannelId, pay::selectParserChannel)
        // The button needs at least one channel and at least one product. Otherwise the empty
        // notice shows, even when channels exist.
        if (catalog.channels.isNotEmpty() && (usage.isNotEmpty() || plans.isNotEmpty())) {
            DeskButton(
                text = payButtonLabel(ui.paying == "parser", selected?.priceYuan.orEmpty()),
                onClick = { pay.startPay("parser") },
                modifier = Modifier.fillMaxWidth(),
                enabled = ui.paying.isEmpty() && selected != null && channel?.enabled == true,
            )
        } else {
            Text(
                "当前没有可购买的解析套餐。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun AiPay(catalog: PayCatalog, ui: PayUi, pay: PayViewModel) {
    val products = aiProducts(catalog)
    // With no AI products the whole card is omitted.
    if (products.isEmpty()) return
    val selected = findProduct(products, ui.aiProductId)
    val channel = findChannel(catalog.channels, ui.aiChannelId)

    PageCard {
        Text("AI 额度", style = MaterialTheme.typography.titleMedium)
        Text(
            "去水印、去背景、视频去背景、语音转文字各有 2 次试用，用完后按次扣余额。" +
                "加水印、转 GIF、视频转码、降噪、人声分离不扣次数。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        products.forEach { p ->
            ChoiceButton(
                title = (p.title.ifBlank { "${p.quotaAmount} 次" })
                    .removePrefix("AI")
                    .trim(),
                price = "¥${p.priceYuan.ifBlank { "-" }}",
                selected = p.productId == ui.aiProductId,
                onClick = { pay.selectAi(p.productId) },
            )
        }
        ChannelPicker(catalog.channels, ui.aiChannelId, pay::selectAiChannel)
        // Unlike the parser card, there is no empty-state text here; without channels the button
        // is simply absent.
        if (catalog.channels.isNotEmpty()) {
            DeskButton(
                text = payButtonLabel(ui.paying == "ai", selected?.priceYuan.orEmpty()),
                onClick = { pay.startPay("ai") },
                modifier = Modifier.fillMaxWidth(),
                enabled = ui.paying.isEmpty() && selected != null && channel?.enabled == true,
            )
        }
    }
}

@Composable
private fun ChannelPicker(
    channels: List<PayChannel>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // An empty list renders nothing, not even the heading.
    if (channels.isEmpty()) return
    Text("支付方式", style = MaterialTheme.typography.titleSmall)
    channels.forEach { ch ->
        ChoiceButton(
            title = ch.name.ifBlank { ch.channel },
            price = "",
            subtitle = if (ch.enabled) "" else ch.reason,
            selected = ch.channel == selected,
            onClick = { onSelect(ch.channel) },
            enabled = ch.enabled,
        )
    }
}

@Composable
private fun ChoiceButton(
    title: String,
    price: String,
    selected: Boolean,
    onClick: () -> Unit,
    subtitle: String = "",
    enabled: Boolean = true,
) {
    // Passes subtitle through as PayChoice's detail parameter.
    PayChoice(title, price, selected, onClick, detail = subtitle, enabled = enabled)
}

@Composable
private fun PayDialog(
    order: PayOrder,
    remain: String,
    openFailed: Boolean,
    payNote: String,
    model: PayViewModel,
) {
    // The QR image is decoded on each recomposition, and a null result hides the image section.
    val qr = decodeDataImage(order.qrImage)
    // Payment is done or abandoned: the QR is dead weight, only the close button stays.
    val active = order.status != "delivered" && order.status != "closed"
    Dialog(onDismissRequest = model::closeOrder) {
        PageCard {
            Text(payDialogTitle(order), style = MaterialTheme.typography.titleMedium)
            Text("¥${order.priceYuan.ifBlank { "-" }} · ${order.productTitle.ifBlank { "套餐" }}")
            // When the status is delivered or closed, the QR, remain text, open-failed note, pay
            // note and go-to-pay button are all hidden. Title, price, body and close stay visible.
            if (qr != null && active) {
                Image(
                    bitmap = qr,
                    contentDescription = "${order.payChannelLabel.ifBlank { "支付" }}二维码",
                    modifier = Modifier
                        .size(220.dp)
                        .align(Alignment.CenterHorizontally),
                    contentScale = ContentScale.Fit,
                )
            }
            if (remain.isNotBlank() && active) {
                Text(remain, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(payDialogBody(order), color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (openFailed && active) {
                Text(
                    "没有打开支付页面，请点前往支付。",
                    color = MaterialTheme.colorScheme.error,
                )
            }
            if (payNote.isNotBlank() && active) {
                Text(payNote, color = MaterialTheme.colorScheme.error)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Go-to-pay appears only when the order carries a payUrl, and it calls
                // openCurrent.
                if (order.payUrl.isNotBlank() && active) {
                    OutlinedButton(onClick = model::openCurrent, modifier = Modifier.weight(1f)) {
                        Text("前往支付")
                    }
                }
                // Close is always present and calls the same closeOrder as dismissing the dialog.
                OutlinedButton(onClick = model::closeOrder, modifier = Modifier.weight(1f)) {
                    Text("关闭")
                }
            }
        }
    }
}
