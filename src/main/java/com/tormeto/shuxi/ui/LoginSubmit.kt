/*
 * Runs one login attempt: sets loading, clears the old error, then calls session.login with
 * trimmed email and captcha. On ApiException it shows the message, clears the captcha text and
 * fetches a new captcha. Loading is reset in every case.
 */
package com.tormeto.shuxi.ui

import androidx.compose.runtime.MutableState
import com.tormeto.shuxi.data.ApiException

internal suspend fun loginSubmit(
    session: SessionViewModel,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    captcha: MutableState<String>,
    captchaId: MutableState<String>,
    captchaSrc: MutableState<String>,
    tab: MutableState<String>,
    openCaptcha: MutableState<Boolean>
) {
    loading.value = true
    error.value = ""
    try {
        session.login(email.value.trim(), password.value, captcha.value.trim(), captchaId.value)
    } catch (e: ApiException) {
        // Uses a fixed fallback text when the exception carries no message.
        error.value = e.message ?: "登录未完成，请重试"
        captcha.value = ""
        // runCatching keeps a failed captcha reload from replacing the login error shown above.
        runCatching { reloadCaptcha(session, captchaId, captchaSrc, tab, openCaptcha) }
    } finally { loading.value = false }
}
