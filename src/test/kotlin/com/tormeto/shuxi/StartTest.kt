/*
 * Launches MainActivity with and without a session stored by Phone.signedIn and uses the requests
 * Host.backend recorded to see which services were called. In the last test the account is
 * replaced on the backend while the app runs. Its next open-service call then answers 401, and the
 * session store must end up empty.
 */
package com.tormeto.shuxi

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.tormeto.shuxi.AuthSteps.waitFor
import androidx.test.core.app.ApplicationProvider
import com.tormeto.shuxi.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Start: a stored session is restored onto the workbench, none shows sign-in, a 401 signs out. */
@RunWith(ShuxiRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun storedSessionRestoresWorkbenchWithQuota() {
        Phone.signedIn()
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            waitFor(rule, hasText("按次 · 剩余 20 次"))
            rule.onNodeWithText("提取素材").assertExists()
            rule.onNodeWithText("菜单").assertExists()
        }
    }

    @Test fun noStoredSessionShowsSignInWithoutCallingTheOpenService() {
        // Counted before launch so only this launch's requests are checked.
        val before = Host.backend.requests.size
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            waitFor(rule, hasContentDescription("点击刷新验证码"))
            // Without the sign-up check button, the captcha belongs to the sign-in screen.
            rule.onNodeWithText("验证是否可注册").assertDoesNotExist()
            val open = Host.backend.requests.drop(before).filter { it.contains("/api/open/") }
            assertEquals(emptyList<String>(), open)
        }
    }

    @Test fun unauthorizedAnswerFromOpenServiceSignsOut() {
        val email = "gone${System.nanoTime()}@shuxi.test"
        Phone.signedIn(email)
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            waitFor(rule, hasText("按次 · 剩余 20 次"))
            // The account's open token is replaced on the server: the stored one now answers 401.
            Host.backend.createAccount(email, "secret123")
            // Opening 使用记录 sends GET /api/open/records with the stale token, as the last assertion
            // confirms.
            rule.onNodeWithText("使用记录").performClick()
            // The captcha image shows the app went back to sign-in.
            waitFor(rule, hasContentDescription("点击刷新验证码"))
            val store = ApplicationProvider.getApplicationContext<ShuxiApp>().graph.store
            assertNull(store.openToken())
            assertNull(store.accountJwt())
            assertTrue(Host.backend.requests.any { it.startsWith("GET /api/open/records") })
        }
    }
}
