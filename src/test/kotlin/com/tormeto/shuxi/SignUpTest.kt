/*
 * Walks the two sign-up steps: a whitelist check with e-mail and captcha, then a form with
 * password, a new captcha and the e-mail code Host.backend sent. Each step that sends a captcha is
 * followed by a new one, so the test stores lastCaptchaId and calls captchaAfter for the next code
 * each time. The resend countdown is checked on the Compose test clock, and the short password by
 * counting openRegister requests before and after.
 */
package com.tormeto.shuxi

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.tormeto.shuxi.AuthSteps.captchaAfter
import com.tormeto.shuxi.AuthSteps.field
import com.tormeto.shuxi.AuthSteps.waitFor
import com.tormeto.shuxi.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Sign up: the whitelist check, the e-mail code with its countdown, register, back to sign-in. */
@RunWith(ShuxiRunner::class)
class SignUpTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun signUpWithEmailCodeReturnsToSignIn() {
        val email = "new${System.nanoTime()}@example.com"
        val old = Host.backend.account.lastCaptchaId
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            // The sign-in screen's captcha must show before 注册 is tapped, so that its id can serve
            // as the baseline for the sign-up captcha.
            captchaAfter(rule, old)
            var id = Host.backend.account.lastCaptchaId
            rule.onNodeWithText("注册").performClick()
            var code = captchaAfter(rule, id)
            id = Host.backend.account.lastCaptchaId
            // Step one: is this e-mail admitted?
            field(rule, 0).performTextInput(email)
            // On the check step, field 1 is the captcha.
            field(rule, 1).performTextInput(code)
            rule.onNodeWithText("验证是否可注册").performScrollTo().performClick()
            waitFor(rule, hasText("该邮箱可以注册"))
            code = captchaAfter(rule, id)
            id = Host.backend.account.lastCaptchaId
            // Step two, the form (the checked e-mail is locked): nickname, password, captcha, e-mail code.
            field(rule, 1).performTextInput("secret123")
            field(rule, 2).performTextInput(code)
            // The e-mail code is requested with the captcha typed above.
            rule.onNodeWithText("获取验证码").performScrollTo().performClick()
            waitFor(rule, hasText("验证码已发送，请查收邮箱"))
            // The resend button counts down a minute, disabled meanwhile.
            rule.onNodeWithText("60s").assertIsNotEnabled()
            // advanceTimeBy moves the test clock at once: 60s becomes 58s after 2 s.
            rule.mainClock.advanceTimeBy(2_000)
            rule.onNodeWithText("58s").assertIsNotEnabled()
            // 60 s more passes the 58 left, so the button is back to 获取验证码 and enabled.
            rule.mainClock.advanceTimeBy(60_000)
            rule.onNodeWithText("获取验证码").assertIsEnabled()
            // The !! fails if Host.backend sent no code to this e-mail.
            field(rule, 3).performTextInput(Host.backend.lastEmailCode(email)!!)
            rule.onNodeWithText("注册并领取 100 次").performScrollTo().performClick()
            waitFor(rule, hasText("注册成功，登录后可以开始提取"))
            rule.onNodeWithText("注册并领取 100 次").assertDoesNotExist()
            // The account must exist on Host.backend, not only the message on screen.
            assertNotNull(Host.backend.accountOf(email))
        }
    }

    @Test fun unlistedEmailAndShortPasswordShowTheirMessages() {
        val old = Host.backend.account.lastCaptchaId
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            captchaAfter(rule, old)
            var id = Host.backend.account.lastCaptchaId
            rule.onNodeWithText("注册").performClick()
            var code = captchaAfter(rule, id)
            id = Host.backend.account.lastCaptchaId
            // An e-mail outside the whitelist stays on the check step with the service's message.
            field(rule, 0).performTextInput("someone${System.nanoTime()}@gmail.com")
            field(rule, 1).performTextInput(code)
            rule.onNodeWithText("验证是否可注册").performScrollTo().performClick()
            waitFor(rule, hasText("该邮箱未开通注册，请联系管理员"))
            code = captchaAfter(rule, id)
            id = Host.backend.account.lastCaptchaId
            // The page stays on the check step after the refusal.
            rule.onNodeWithText("验证是否可注册").assertExists()
            // Cleared first, because text input would add to the refused address.
            field(rule, 0).performTextClearance()
            field(rule, 0).performTextInput("short${System.nanoTime()}@shuxi.test")
            field(rule, 1).performTextInput(code)
            rule.onNodeWithText("验证是否可注册").performScrollTo().performClick()
            waitFor(rule, hasText("该邮箱可以注册"))
            // Only waits for the new captcha; its code is not typed, since the password is
            // expected to be refused before any register request.
            captchaAfter(rule, id)
            // A five-character password is refused on the phone, before any register request.
            val registers = Host.backend.requests.count { it == "POST /account-api/base/openRegister" }
            field(rule, 1).performTextInput("12345")
            // Any six digits will do for the e-mail code, because no request is expected to check
            // it.
            field(rule, 3).performTextInput("123456")
            rule.onNodeWithText("注册并领取 100 次").performScrollTo().performClick()
            // The phone's limit is 6 to 72 characters, so 12345 is one short.
            waitFor(rule, hasText("密码需要 6 到 72 位"))
            assertEquals(registers, Host.backend.requests.count { it == "POST /account-api/base/openRegister" })
        }
    }
}
