/*
 * Launches MainActivity with shared text from Phone.launchIntent and expects the link inside it to
 * be parsed without any typing. One test starts with a stored session. The other has only an
 * account on Host.backend, signs in on the captcha screen and expects the parse to follow.
 * shownCaptcha reads Host.backend's private captchas map by reflection to find the code to type.
 */
package com.tormeto.shuxi

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.tormeto.shuxi.stubs.Host
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Text shared into the app (ACTION_SEND) lands in Parse and starts there, also when sign-in comes first. */
@RunWith(ShuxiRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ShareTextTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun waitText(text: String, ms: Long = 20_000) = rule.waitUntil(ms) {
        runCatching { rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring = true)) }
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun sharedTextParsesInParse() {
        Phone.signedIn()
        ActivityScenario.launch<MainActivity>(Phone.launchIntent("复制打开抖音，看看 https://v.douyin.com/video/s1/ 作品")).use {
            waitText("提取完成，可以选择保存")
            // Scrolls back to the link field: the list may have dropped it while showing the result.
            waitText("https://v.douyin.com/video/s1/")
            // hasText without substring must match the whole field, and single() fails unless
            // exactly one node does, so the field holds the bare link, not the shared sentence.
            rule.onAllNodes(hasText("https://v.douyin.com/video/s1/")).fetchSemanticsNodes().single()
            waitText("抖音 视频 s1")
        }
    }

    @Test fun sharedBeforeSignInParsesAfterSignIn() {
        // nanoTime keeps the address unique across tests sharing one Host.backend.
        val email = "share${System.nanoTime()}@shuxi.test"
        Host.backend.createAccount(email, "secret123")
        ActivityScenario.launch<MainActivity>(Phone.launchIntent("看看 https://www.xiaohongshu.com/explore/n7 小红书")).use {
            // The captcha image shows that the sign-in screen is up.
            rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("点击刷新验证码")).fetchSemanticsNodes().isNotEmpty() }
            val fields = rule.onAllNodes(hasSetTextAction())
            fields[0].performTextInput(email)
            fields[1].performTextInput("secret123")
            fields[2].performTextInput(shownCaptcha())
            rule.onAllNodesWithText("登录")[1].performClick()
            waitText("提取完成，可以选择保存")
            waitText("小红书 图集 n7")
        }
    }

    /** The code on the captcha the sign-in screen shows: the newest one the stand-in drew. */
    private fun shownCaptcha(): String {
        val field = Host.backend.account.javaClass.getDeclaredField("captchas").apply { isAccessible = true }
        // maxBy picks the entry with the largest until value, read by reflection; it throws on an
        // empty map, and the !! below throws if no code exists for that id.
        val newest = (field.get(Host.backend.account) as Map<*, *>).entries.maxBy { e ->
            e.value!!.javaClass.getDeclaredField("until").apply { isAccessible = true }.getLong(e.value)
        }
        return Host.backend.captchaCode(newest.key as String)!!
    }
}
