/*
 * Requests an email verification code with the entered email and captcha, and reports progress,
 * success and errors through Compose state. Afterwards it always clears the answer and loads a new
 * captcha.
 */
package com.tormeto.shuxi.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.tormeto.shuxi.data.ApiException

internal suspend fun sendEmailCode(
    model: SessionViewModel,
    sending: MutableState<Boolean>,
    error: MutableState<String>,
    email: MutableState<String>,
    captcha: MutableState<String>,
    captchaId: MutableState<String>,
    info: MutableState<String>,
    countdown: MutableIntState,
    captchaSrc: MutableState<String>,
    tab: MutableState<String>,
    openCaptcha: MutableState<Boolean>,
) {
    sending.value = true
    error.value = ""
    try {
        // The email and answer are trimmed but the captcha id is sent as stored; only ApiException
        // is caught below.
        model.sendEmailCode(email.value.trim(), captcha.value.trim(), captchaId.value)
        info.value = "验证码已发送，请查收邮箱"
        countdown.intValue = 60
    } catch (e: ApiException) {
        error.value = e.message ?: "验证码发送失败"
    } finally {
        sending.value = false
        // Runs on success and failure alike, discarding the used answer before a fresh captcha
        // replaces it.
        captcha.value = ""
        // A failed captcha reload must not mask the send result
        runCatching { reloadCaptcha(model, captchaId, captchaSrc, tab, openCaptcha) }
    }
}
