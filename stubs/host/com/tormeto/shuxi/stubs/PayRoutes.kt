// Stand-in for the account service's billing (GET /open/web/pay/catalog, POST /open/web/orders,
// GET /open/web/orders/{no}, and the cashier page a "page" order opens): the catalog comes from
// stubs/data/catalog.json; orders are created pending with an expiry and, by the channel's pay
// mode, a QR image it draws (qr), a cashier page URL (page) or an Alipay order string (app). No
// payment is ever taken: an order stays unpaid until it closes at its expiry.
package com.tormeto.shuxi.stubs

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Creates orders after looking up the product and channel in catalog.json, taking the pay mode
 * from modes (the catalog's mode, overridden by the shuxi.stub.payModes property) and the expiry
 * from ttlSeconds (-1 means the catalog's order_ttl_seconds, else 900). state closes a pending
 * order past its expiry under the order's lock, and json calls it before reading status, so a
 * closed order shows an empty pay_url and qr_image.
 */
internal class PayRoutes(private val b: StubBackend) {
    internal class Order(
        val no: String, val owner: StubAccount, val product: JSONObject, val channel: JSONObject,
        val mode: String, val payUrl: String, val qr: String, val expires: Instant,
    ) {
        var status = "pending"
        var remark = ""
    }

    private val catalog by lazy { b.readJson("catalog.json") }
    internal val orders = ConcurrentHashMap<String, Order>()
    val modes: MutableMap<String, String> by lazy {
        val m = ConcurrentHashMap(catalog.getJSONArray("channels").objects().associate { it.getString("channel") to it.optString("mode", "qr") })
        // e.g. -Dshuxi.stub.payModes=alipay:page,wechat:qr (the start command may pick the modes to show)
        System.getProperty("shuxi.stub.payModes").orEmpty().split(',').filter { ':' in it }.forEach { m[it.substringBefore(':').trim()] = it.substringAfter(':').trim() }
        m
    }
    var ttlSeconds: Long = -1
        get() = if (field < 0) catalog.optLong("order_ttl_seconds", 900) else field

    fun install(r: Router) {
        r.get("/account-api/open/web/pay/catalog") { req ->
            val a = b.account.accountOf(req)
            val channels = catalog.getJSONArray("channels").objects().map { c ->
                JSONObject(c.toString()).put("mode", modes[c.getString("channel")] ?: c.optString("mode"))
            }
            AccountRoutes.ok(JSONObject()
                .put("billing_type", a.billingType)
                .put("channels", JSONArray(channels))
                .put("products", catalog.getJSONArray("products")))
        }
        r.post("/account-api/open/web/orders") { req ->
            val a = b.account.accountOf(req)
            val body = req.json()
            val product = catalog.getJSONArray("products").objects().firstOrNull { it.getString("product_id") == body.optString("product_id").trim() }
                ?: AccountRoutes.fail("套餐不存在或已下架")
            val channel = catalog.getJSONArray("channels").objects().firstOrNull { it.getString("channel") == body.optString("channel").trim() }
                ?: AccountRoutes.fail("不支持的支付方式")
            if (!channel.optBoolean("enabled")) AccountRoutes.fail(channel.optString("reason").ifBlank { "该支付方式暂不可用" })
            val no = "SX" + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.ofHours(8)).format(Instant.now()) + (100000 + b.random.nextInt(900000))
            val mode = modes[channel.getString("channel")] ?: "qr"
            val price = product.getString("price_yuan")
            // The app-mode string carries no sign or biz_content field, unlike an Alipay app-pay
            // order string, which the Alipay client requires to be signed.
            val payUrl = when (mode) {
                "page" -> "${b.accountBase}/pay/cashier/$no"
                "app" -> "app_id=stub&method=alipay.trade.app.pay&charset=utf-8&out_trade_no=$no&total_amount=$price&subject=" +
                    java.net.URLEncoder.encode(product.optString("title"), "UTF-8")
                else -> ""
            }
            val qr = if (mode == "qr") {
                val code = "${channel.getString("channel")}://stub-pay/$no?amount=$price"
                "data:image/png;base64," + Base64.getEncoder().encodeToString(StubMedia.png(StubMedia.qr(code, "$no  CNY $price")))
            } else ""
            val order = Order(no, a, product, channel, mode, payUrl, qr, Instant.now().plusSeconds(ttlSeconds))
            orders[no] = order
            b.log("order $no created: ${product.getString("product_id")} via ${channel.getString("channel")} ($mode), unpaid")
            AccountRoutes.ok(json(order), "订单已创建")
        }
        r.get("/account-api/open/web/orders/([A-Za-z0-9_-]+)") { req ->
            val a = b.account.accountOf(req)
            val order = orders[req.param(1)]?.takeIf { it.owner === a } ?: AccountRoutes.fail("订单不存在")
            AccountRoutes.ok(json(order))
        }
        r.get("/account-api/pay/cashier/([A-Za-z0-9_-]+)") { req ->
            val order = orders[req.param(1)]
            Resp.html("<!doctype html><meta charset=utf-8><title>收银台（替身）</title><h1>收银台（替身）</h1>" +
                (order?.let { "<p>订单 ${it.no}：${it.product.optString("title")}，¥${it.product.optString("price_yuan")}</p><p>状态：${state(it)}。这里不收款，订单会一直未支付，到期关闭。</p>" } ?: "<p>订单不存在</p>"))
        }
    }

    private fun state(o: Order): String = synchronized(o) {
        if (o.status == "pending" && Instant.now() >= o.expires) { o.status = "closed"; o.remark = "超时未支付" }
        o.status
    }

    private fun json(o: Order): JSONObject = JSONObject()
        .put("out_trade_no", o.no)
        .put("status", state(o))
        .put("pay_channel", o.channel.getString("channel"))
        .put("pay_channel_label", o.channel.optString("name"))
        .put("product_id", o.product.getString("product_id"))
        .put("product_title", o.product.optString("title"))
        .put("price_yuan", o.product.optString("price_yuan"))
        .put("pay_mode", o.mode)
        .put("pay_url", if (o.status == "pending") o.payUrl else "")
        .put("qr_image", if (o.status == "pending") o.qr else "")
        .put("remark", o.remark)
        .put("expire_at", isoOffset(o.expires))
}
