/*
 * Resets the messages and captcha input, reads the whitelist flag from session.registerOptions()
 * to pick the first register step, then loads a captcha and shows any failure in the error state.
 */
package com.tormeto.shuxi.ui

import androidx.compose.runtime.MutableState

internal object PrepareRegisterStep {

    // Switches to the register tab, loads the register options and then the captcha.
    suspend fun prepareRegisterStep(
        session: SessionViewModel,
        tab: MutableState<String>,
        error: MutableState<String>,
        info: MutableState<String>,
        captcha: MutableState<String>,
        whitelist: MutableState<Boolean>,
        registerStep: MutableState<String>,
        captchaId: MutableState<String>,
        captchaSrc: MutableState<String>,
        openCaptcha: MutableState<Boolean>,
    ) {
        tab.value = "register"
        error.value = ""
        info.value = ""
        captcha.value = ""
        whitelist.value = session.registerOptions()
        // A true whitelist flag starts at the "check" step and false goes straight to "form".
        registerStep.value = if (whitelist.value) "check" else "form"
        runCatching {
            reloadCaptcha(session, captchaId, captchaSrc, tab, openCaptcha)
        }.onFailure {
            // An exception with a null message falls back to the fixed text.
            error.value = it.message ?: "\u9a8c\u8bc1\u7801\u52a0\u8f7d\u5931\u8d25"
        }
    }
}
