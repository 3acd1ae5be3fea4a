package com.tormeto.shuxi

import com.tormeto.shuxi.logic.PayPicks
import com.tormeto.shuxi.logic.alipayResultNote
import com.tormeto.shuxi.logic.formatPayRemain
import com.tormeto.shuxi.logic.mergePayOrder
import com.tormeto.shuxi.logic.payDialogBody
import com.tormeto.shuxi.logic.shouldLaunchAlipay
import com.tormeto.shuxi.logic.shouldOpenPayPage
import com.tormeto.shuxi.logic.syncPayPicks
import com.tormeto.shuxi.model.PayCatalog
import com.tormeto.shuxi.model.PayChannel
import com.tormeto.shuxi.model.PayOrder
import com.tormeto.shuxi.model.PayProduct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.time.ZoneOffset

/** The rules the order dialog rests on (logic/PayLogic.kt). */
class PayRulesTest {
    private val pending = PayOrder(outTradeNo = "SX1", status = "pending", payUrl = "https://pay.example/x", qrImage = "data:image/png;base64,AAAA")

    @Test fun payModeDecidesWhatOpensAndTheOrderKeepsItsCode() {
        // One way out per mode: the page opens for "page" (and unknown modes), Alipay for "app", nothing for "qr".
        assertTrue(shouldOpenPayPage(pending.copy(payMode = "page")) && !shouldLaunchAlipay(pending.copy(payMode = "page")))
        assertTrue(shouldLaunchAlipay(pending.copy(payMode = "app")) && !shouldOpenPayPage(pending.copy(payMode = "app")))
        assertFalse(shouldOpenPayPage(pending.copy(payMode = "qr")) || shouldLaunchAlipay(pending.copy(payMode = "qr")))
        // A finished order or one without a pay URL opens nothing.
        for (done in listOf(pending.copy(status = "delivered"), pending.copy(status = "closed"), pending.copy(payUrl = ""))) {
            assertFalse(shouldOpenPayPage(done.copy(payMode = "page")) || shouldLaunchAlipay(done.copy(payMode = "app")))
        }
        // A status answer without the QR keeps the one shown.
        assertEquals(pending.qrImage, mergePayOrder(pending, pending.copy(status = "pending", qrImage = "")).qrImage)
        // A timed-out order reads as closed by timeout; another remark is shown as is.
        assertEquals("订单已超时关闭，请重新下单。", payDialogBody(pending.copy(status = "closed", remark = "超时未支付")))
        assertEquals("已退款", payDialogBody(pending.copy(status = "closed", remark = "已退款")))
        // Alipay's answer: success and processing say nothing, cancel and others ask to retry.
        assertEquals("", alipayResultNote("9000"))
        assertEquals("", alipayResultNote("8000"))
        assertEquals("支付已取消，可以点前往支付重新打开支付宝。", alipayResultNote("6001"))
        assertEquals("没有完成支付，请点前往支付重试。", alipayResultNote("4000"))
    }

    @Test fun countdownAndPicks() {
        val now = 1_800_000_000_000L
        fun at(ms: Long) = Instant.ofEpochMilli(now + ms).atOffset(ZoneOffset.ofHours(8)).toString()
        // Rounded up to whole seconds, never below zero; a time without an offset shows nothing.
        assertEquals("请在 1:02 内完成支付", formatPayRemain(at(61_001), now))
        assertEquals("请在 0:00 内完成支付", formatPayRemain(at(-5_000), now))
        assertEquals("", formatPayRemain("2027-01-15T12:00:00", now))

        val catalog = PayCatalog(
            channels = listOf(PayChannel("alipay", "支付宝", false), PayChannel("wechat", "微信支付", true)),
            products = listOf(PayProduct("monthly", billingType = "monthly"), PayProduct("usage_1000", billingType = "usage"), PayProduct("ai_50", billingType = "ai_credit")),
        )
        // Stale picks fall back to the first usage pack and the first enabled channel; a valid pick stays.
        val picks = syncPayPicks(catalog, PayPicks("gone", "gone", "ai_50", "alipay", "wechat"))
        assertEquals(PayPicks("usage_1000", "usage_1000", "ai_50", "wechat", "wechat"), picks)
        // A plan stays the parser pick while the usage pick keeps to usage packs.
        assertEquals(PayPicks("monthly", "usage_1000", "ai_50", "wechat", "wechat"), syncPayPicks(catalog, picks.copy(parserProductId = "monthly")))
    }
}
