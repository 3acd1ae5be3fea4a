/*
 * Holds an immutable snapshot of update-screen state: the installed version, check and download
 * flags, progress, any offered update, and messages.
 */
package com.tormeto.shuxi.ui

import com.tormeto.shuxi.logic.UpdateOffer

/**
 * Only the current name and code are required; every other field defaults to false, null or empty
 * text.
 */
data class UpdateUi(
    val currentName: String,
    val currentCode: Long,
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val progress: Float? = null,
    val progressText: String = "",
    val offer: UpdateOffer? = null,
    val apkReady: Boolean = false,
    val waitingForPermission: Boolean = false,
    val info: String = "",
    val error: String = ""
)
