// The one payment there is, for BuyTest alone: a stand-in order turns paid and its product is
// delivered to the account (parses, AI credit or a plan). The billing stand-in itself never pays.
// In the stand-in's package so that it loads beside it, outside Robolectric's sandbox.
package com.tormeto.shuxi.stubs

import java.time.Instant
import org.json.JSONObject

/** The order is paid and its product delivered (quota or AI credit added). */
internal fun StubBackend.markPaid(no: String) {
    val order = pay.orders[no] ?: error("no order $no")
    synchronized(order) {
        if (order.status == "delivered") return
        order.status = "paid"
        deliver(order.owner, order.product)
        order.status = "delivered"
        order.remark = "已到账"
    }
    log("order $no marked paid by a test and delivered")
}

private fun deliver(a: StubAccount, p: JSONObject) = synchronized(a) {
    val amount = p.optInt("quota_amount")
    when (p.getString("billing_type")) {
        "ai_credit" -> a.aiCreditBalance += amount
        "addon" -> a.addonBalance += amount
        "usage" -> if (a.billingType == "usage") a.quotaLimit = (a.remaining() ?: 0) + a.usedCount + amount else a.addonBalance += amount
        "monthly", "yearly" -> {
            val days = if (p.getString("billing_type") == "monthly") 30L else 365L
            a.billingType = p.getString("billing_type")
            a.quotaLimit = amount.takeIf { it > 0 }
            a.usedCount = 0
            a.expiresAt = isoOffset(Instant.now().plusSeconds(days * 86400))
            a.status = "active"
            a.name = p.optString("title")
            a.downloadEnabled = true
        }
    }
}
