/*
 * Checks whether an email may register by sending the trimmed email, captcha answer and captcha id
 * to the session; on success it moves the step to the form and clears both codes, and on an
 * ApiException it shows the message instead. Either way a fresh captcha is loaded, because the old
 * one has been used.
 */
package com.tormeto.shuxi.ui

import androidx.compose.runtime.MutableState
import com.tormeto.shuxi.data.ApiException

internal suspend fun checkRegisterEmail(
    session: SessionViewModel,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    email: MutableState<String>,
    captcha: MutableState<String>,
    captchaId: MutableState<String>,
    info: MutableState<String>,
    registerStep: MutableState<String>,
    emailCode: MutableState<String>,
    captchaSrc: MutableState<String>,
    tab: MutableState<String>,
    openCaptcha: MutableState<Boolean>,
) {
    loading.value = true
    error.value = ""
    try {
        val e = email.value.trim()
        val c = captcha.value.trim()
        val id = captchaId.value
        session.checkRegister(e, c, id)
        info.value = "该邮箱可以注册"
        registerStep.value = "form"
        captcha.value = ""
        emailCode.value = ""
        reloadCaptcha(session, captchaId, captchaSrc, tab, openCaptcha)
    } catch (ex: ApiException) {
        error.value = ex.message ?: "验证失败"
        captcha.value = ""
        // A failed captcha reload must not hide the original error
        runCatching { reloadCaptcha(session, captchaId, captchaSrc, tab, openCaptcha) }
    } finally {
        // Runs on every exit path, so the loading flag cannot stay set.
        loading.value = false
    }
}
