/*
 * Runs one registration: checks the inputs locally, calls session.register, then switches to the
 * login tab with a notice and a fresh captcha. Any ApiException, from the checks or the server,
 * ends up as the error text, and loading is always reset.
 */
package com.tormeto.shuxi.ui

import androidx.compose.runtime.MutableState
import com.tormeto.shuxi.data.ApiException

internal suspend fun registerSubmit(
    session: SessionViewModel,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    emailCode: MutableState<String>,
    nick: MutableState<String>,
    tab: MutableState<String>,
    info: MutableState<String>,
    captcha: MutableState<String>,
    captchaId: MutableState<String>,
    captchaSrc: MutableState<String>,
    openCaptcha: MutableState<Boolean>
) {
    loading.value = true
    error.value = ""
    try {
        // The local checks throw ApiException so they share the server error path in the catch
        // below.
        if (!email.value.contains("@")) throw ApiException("请填写邮箱")
        // Length is checked on the untrimmed password: 5 characters is rejected, while 6 and 72
        // both pass.
        if (password.value.length < 6 || password.value.length > 72) throw ApiException("密码需要 6 到 72 位")
        if (emailCode.value.isBlank()) throw ApiException("请填写邮箱验证码")
        session.register(email.value.trim(), password.value, nick.value.trim(), emailCode.value.trim())
        tab.value = "login"
        info.value = "注册成功，登录后可以开始提取"
        captcha.value = ""
        // This reload is not wrapped, so an ApiException from it lands in the catch below after
        // registration has succeeded.
        reloadCaptcha(session, captchaId, captchaSrc, tab, openCaptcha)
    } catch (e: ApiException) { error.value = e.message ?: "注册未完成" } finally { loading.value = false }
}
