/*
 * Calls reloadCaptcha with the given states and ignores both its result and any exception it
 * throws.
 */
package com.tormeto.shuxi.ui

import androidx.compose.runtime.MutableState

private suspend fun reloadCaptchaQuietly(
    model: SessionViewModel,
    captchaId: MutableState<String>,
    captchaSrc: MutableState<String>,
    tab: MutableState<String>,
    openCaptcha: MutableState<Boolean>,
) {
    runCatching { reloadCaptcha(model, captchaId, captchaSrc, tab, openCaptcha) }
}
