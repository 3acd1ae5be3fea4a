package com.tormeto.shuxi

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tormeto.shuxi.AuthSteps.waitFor
import com.tormeto.shuxi.logic.maskToken
import com.tormeto.shuxi.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The account card: show, hide and copy the token, the quota line, refresh, sign out. */
@RunWith(ShuxiRunner::class)
class AccountCardTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun accountCardShowsCopiesRefreshesAndSignsOut() {
        val token = Phone.signedIn()
        val app = ApplicationProvider.getApplicationContext<ShuxiApp>()
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            waitFor(rule, hasText("按次 · 剩余 20 次"))
            rule.onNodeWithText("我的").performClick()
            waitFor(rule, hasText("我的账户"))
            rule.onNodeWithText(maskToken(token)).assertExists()
            rule.onNodeWithText(token).assertDoesNotExist()
            rule.onNodeWithText("按次 · 已使用 0 / 20 次，剩余 20 次 · AI 余额 0 次 · 高速下载 已开启").assertExists()

            rule.onNodeWithText("显示").performClick()
            rule.onNodeWithText(token).assertExists()
            rule.onNodeWithText("隐藏").performClick()
            rule.onNodeWithText(maskToken(token)).assertExists()

            rule.onNodeWithText("复制").performClick()
            rule.onNodeWithText("Token 已复制").assertExists()
            val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
            assertEquals(token, clip.getItemAt(0).text.toString())

            // Two parses spent elsewhere: refresh reads the quota again.
            Host.backend.setParseQuota(token, 3)
            rule.onNodeWithText("刷新账户").performScrollTo().performClick()
            waitFor(rule, hasText("按次 · 已使用 0 / 3 次，剩余 3 次 · AI 余额 0 次 · 高速下载 已开启"))

            rule.onNodeWithText("退出登录").performScrollTo().performClick()
            waitFor(rule, hasContentDescription("点击刷新验证码"))
            assertNull(app.graph.store.openToken())
            assertNull(app.graph.store.accountJwt())
        }
    }
}
