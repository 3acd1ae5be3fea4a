/*
 * Loads a captcha through reloadCaptcha without touching any error or info state.
 */
package com.tormeto.shuxi.ui

import androidx.compose.runtime.MutableState

internal object ReloadCaptchaQuietly {

    // Reloads the captcha; any failure is swallowed.
    suspend fun reloadCaptchaQuietly(
        session: SessionViewModel,
        captchaId: MutableState<String>,
        captchaSrc: MutableState<String>,
        tab: MutableState<String>,
        openCaptcha: MutableState<Boolean>,
    ) {
        // Unlike prepareRegisterStep, the result is dropped, so the caller sees no message when
        // the load fails.
        runCatching {
            reloadCaptcha(session, captchaId, captchaSrc, tab, openCaptcha)
        }
    }
}
