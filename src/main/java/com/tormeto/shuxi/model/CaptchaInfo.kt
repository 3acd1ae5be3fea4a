/*
 * Carries a captcha's id, picture path and the openCaptcha flag, all required with no defaults.
 */
package com.tormeto.shuxi.model

data class CaptchaInfo(
    val captchaId: String,
    val picPath: String,
    val openCaptcha: Boolean,
)
