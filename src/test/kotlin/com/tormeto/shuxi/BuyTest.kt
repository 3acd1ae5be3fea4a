package com.tormeto.shuxi

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tormeto.shuxi.stubs.Host
import com.tormeto.shuxi.stubs.markPaid
import com.tormeto.shuxi.ui.AlipayClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Account → buy: catalog, product and channel, the order dialog by pay mode, countdown, polling, close. Orders stay unpaid. */
@RunWith(ShuxiRunner::class)
@Config(qualifiers = "w400dp-h800dp") // a phone's screen: the order dialog with its QR needs its height
class BuyTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<ShuxiApp>()
    private val modes = HashMap(Host.backend.payModes)

    @After fun restoreBilling() {
        Host.backend.payModes.putAll(modes)
        Host.backend.orderTtlSeconds = -1
    }

    /**
     * Waits while the app's clock runs: the main looper's time (the countdown's ticks, the 2.5 s
     * between status polls) only moves here when a test moves it.
     */
    private fun waitRunning(ms: Long = 10_000, done: () -> Boolean) =
        rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); done() }

    private fun waitFor(text: String, ms: Long = 10_000) =
        waitRunning(ms) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun text(prefix: String): String =
        rule.onAllNodes(hasText(prefix, substring = true)).fetchSemanticsNodes().first()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString("")

    private var seen = 0

    /** Billing requests of this test ("POST" order creations or "GET" status polls). */
    private fun orders(method: String) = Host.backend.requests.drop(seen).filter { it.startsWith("$method /account-api/open/web/orders") }

    /** Signs in, opens Account, picks the first usage pack (the default) with [channel] and pays. */
    private fun buy(channel: String): ActivityScenario<MainActivity> {
        Phone.signedIn()
        seen = Host.backend.requests.size
        val scenario = ActivityScenario.launch<MainActivity>(Phone.launchIntent())
        waitFor("我的")
        rule.onNodeWithText("我的").performClick()
        waitFor("解析套餐")
        rule.onAllNodesWithText(channel)[0].performScrollTo().performClick()
        rule.onNodeWithText("支付 ¥9.90").performScrollTo().performClick()
        return scenario
    }

    /** The countdown runs, the order is polled and stays unpaid. */
    private fun countsDownUnpaid(title: String) {
        waitFor("内完成支付")
        val first = text("内完成支付")
        waitRunning(5000) { text("内完成支付") != first }
        waitRunning { orders("GET").isNotEmpty() }
        rule.onNodeWithText(title).assertExists()
        rule.onNodeWithText("支付成功").assertDoesNotExist()
    }

    @Test fun qrOrderShowsItsCodeAndClosesUnpaid() {
        Host.backend.payModes["wechat"] = "qr"
        Host.backend.orderTtlSeconds = 4
        buy("微信支付").use {
            waitFor("扫码支付")
            rule.onNode(hasContentDescription("微信支付二维码")).assertExists()
            countsDownUnpaid("扫码支付")
            // Never paid: at its expiry the order closes, and the dialog says so.
            waitFor("订单已超时关闭，请重新下单。")
            rule.onNodeWithText("超时未支付").assertExists()
            rule.onNodeWithText("关闭").performClick()
            rule.waitUntil(3000) { rule.onAllNodes(hasText("扫码支付")).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test fun pageOrderOpensThePayPage() {
        Host.backend.payModes["wechat"] = "page"
        buy("微信支付").use {
            waitFor("前往收银台")
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertTrue(opened.dataString!!.startsWith("${Host.backend.accountBase}/pay/cashier/SX"))
            countsDownUnpaid("前往收银台")
            rule.onNodeWithText("关闭").performClick()
        }
    }

    @Test fun appOrderGoesThroughAlipayAndStaysUnpaid() {
        Host.backend.payModes["alipay"] = "app"
        // The phone has the Alipay app.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = AlipayClient.PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = AlipayClient.PACKAGE }
        })
        buy("支付宝").use {
            waitFor("支付宝支付")
            // The SDK answers that nothing was paid.
            waitFor("没有完成支付，请点前往支付重试。")
            countsDownUnpaid("支付宝支付")
            rule.onNodeWithText("关闭").performClick()
        }
    }

    @Test fun otherChannelShowsItsMessage() {
        buy("云闪付").use {
            waitFor("请选择微信或支付宝")
            assertTrue(orders("POST").isEmpty())
        }
    }

    @Test fun blankProductAndBadOrderNumberAreRefusedBeforeTheService() {
        Phone.signedIn()
        seen = Host.backend.requests.size
        val refused = listOf(
            runCatching { runBlocking { app.graph.account.createPayOrder("  ", "alipay") } },
            runCatching { runBlocking { app.graph.account.payOrder("SX1/../x") } },
        ).map { it.exceptionOrNull()?.message }
        assertEquals(listOf("请选择套餐", "订单号无效"), refused)
        assertTrue(orders("POST").isEmpty() && orders("GET").isEmpty())
    }

    @Test fun paidOrderIsDeliveredAndTheQuotaRefreshed() {
        Host.backend.payModes["wechat"] = "qr"
        buy("微信支付").use {
            waitFor("扫码支付")
            waitRunning { orders("GET").isNotEmpty() }
            Host.backend.markPaid(orders("GET").last().substringAfterLast('/'))
            waitFor("支付成功，次数已到账")
            rule.onNodeWithText("次数已到账，可以继续使用。").assertExists()
            waitFor("剩余 1020 次")
        }
    }
}
