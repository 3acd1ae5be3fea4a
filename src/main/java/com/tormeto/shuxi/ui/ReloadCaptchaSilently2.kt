/*
 * Calls reloadCaptcha and drops any exception it throws, so the caller never sees a captcha reload
 * failure.
 */
package com.tormeto.shuxi.ui

import androidx.compose.runtime.MutableState

private suspend fun reloadCaptchaSilently2(
    session: SessionViewModel,
    captchaId: MutableState<String>,
    captchaSrc: MutableState<String>,
    tab: MutableState<String>,
    openCaptcha: MutableState<Boolean>
) { runCatching { reloadCaptcha(session, captchaId, captchaSrc, tab, openCaptcha) } }
