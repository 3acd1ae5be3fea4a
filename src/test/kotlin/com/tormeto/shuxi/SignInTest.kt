/*
 * Signs in through the UI against Host.backend and holds AuthSteps, the helpers other test classes
 * import. Each test makes a uniquely named account and notes lastCaptchaId before launch.
 * captchaAfter then waits for a newer captcha and reads its code from Host.backend, so the typed
 * answer belongs to the image on screen. Success is checked in the session store and raw prefs;
 * failures are checked by their messages and by counting recorded login requests.
 */
package com.tormeto.shuxi

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.tormeto.shuxi.AuthSteps.captchaAfter
import com.tormeto.shuxi.AuthSteps.field
import com.tormeto.shuxi.AuthSteps.fieldText
import com.tormeto.shuxi.AuthSteps.signIn
import com.tormeto.shuxi.AuthSteps.waitFor
import androidx.test.core.app.ApplicationProvider
import com.tormeto.shuxi.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Sign in: e-mail, password and the captcha → JWT → open token → stored encrypted → the workbench. */
@RunWith(ShuxiRunner::class)
class SignInTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun signInStoresTheOpenTokenEncryptedAndOpensTheWorkbench() {
        val email = "signin${System.nanoTime()}@shuxi.test"
        val token = Host.backend.createAccount(email, "secret123")
        // Taken before launch, so captchaAfter waits for this activity's captcha rather than one
        // left by an earlier test.
        val old = Host.backend.account.lastCaptchaId
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            val code = captchaAfter(rule, old)
            signIn(rule, email, "secret123", code)
            waitFor(rule, hasText("按次 · 剩余 20 次"))
            val app = ApplicationProvider.getApplicationContext<ShuxiApp>()
            assertEquals(token, app.graph.store.openToken())
            assertNotNull(app.graph.store.accountJwt())
            // On disk the prefs hold neither the token nor its key in the clear.
            val raw = app.getSharedPreferences("shuxi_session", Context.MODE_PRIVATE).all
            // A non-empty map proves the session was written, so the check below cannot pass on
            // empty prefs.
            assertFalse(raw.isEmpty())
            assertFalse(raw.any { (k, v) -> k.contains("open_token") || v.toString().contains(token) })
        }
    }

    @Test fun wrongCaptchaAndShortPasswordShowTheirMessages() {
        val email = "wrong${System.nanoTime()}@shuxi.test"
        Host.backend.createAccount(email, "secret123")
        val old = Host.backend.account.lastCaptchaId
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            val first = captchaAfter(rule, old)
            val firstId = Host.backend.account.lastCaptchaId
            // The answer is 22222 unless that is the real code, in which case it is 33333, so it
            // is always wrong.
            signIn(rule, email, "secret123", if (first == "22222") "33333" else "22222")
            waitFor(rule, hasText("验证码错误"))
            // The used captcha is replaced and its typed answer cleared.
            val next = captchaAfter(rule, firstId)
            // Field 2 is the captcha field, after e-mail and password.
            assertEquals("", fieldText(rule, 2))
            // Counted now so the equality at the end proves the short password sent no login
            // request.
            val logins = Host.backend.requests.count { it.startsWith("POST /account-api/base/login") }
            // A short password is refused on the phone, before any sign-in request.
            field(rule, 1).performTextClearance()
            // The password field was cleared first because text input adds to what is already
            // there.
            field(rule, 1).performTextInput("12345")
            field(rule, 2).performTextInput(next)
            // onLast picks the last node with 登录, and performScrollTo brings it on screen before
            // the click.
            rule.onAllNodes(hasText("登录")).onLast().performScrollTo().performClick()
            waitFor(rule, hasText("请填写邮箱和密码"))
            assertEquals(logins, Host.backend.requests.count { it.startsWith("POST /account-api/base/login") })
            assertNull(ApplicationProvider.getApplicationContext<ShuxiApp>().graph.store.openToken())
        }
    }
}

/** Steps the sign-in and navigation tests share. */
internal object AuthSteps {
    /**
     * Polls until at least one node matches; fails after ms, 10 s by default.
     */
    fun waitFor(rule: ComposeTestRule, matcher: SemanticsMatcher, ms: Long = 10_000) =
        rule.waitUntil(ms) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** The code drawn on the captcha issued after [old], once the screen shows it (as a user reads the image). */
    fun captchaAfter(rule: ComposeTestRule, old: String): String {
        // Order matters: first a new id, then the image on screen, then a 300 ms settle, and only
        // then is the code read; the !! fails if Host.backend has no code for the id.
        rule.waitUntil(10_000) { Host.backend.account.lastCaptchaId != old }
        waitFor(rule, hasContentDescription("点击刷新验证码"))
        Phone.settle(rule, 300)
        return Host.backend.captchaCode(Host.backend.account.lastCaptchaId)!!
    }

    /** The text fields in screen order. */
    fun field(rule: ComposeTestRule, index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    fun fieldText(rule: ComposeTestRule, index: Int): String =
        field(rule, index).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /**
     * Fields are filled in screen order 0, 1, 2; existing text is not cleared, so callers clear a
     * field before reusing it.
     */
    fun signIn(rule: ComposeTestRule, email: String, password: String, captcha: String) {
        field(rule, 0).performTextInput(email)
        field(rule, 1).performTextInput(password)
        field(rule, 2).performTextInput(captcha)
        rule.onAllNodes(hasText("登录")).onLast().performScrollTo().performClick()
    }
}
