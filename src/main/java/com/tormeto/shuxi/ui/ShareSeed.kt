package com.tormeto.shuxi.ui

/** 分享的种子文本与 nonce。 */
data class ShareSeed(val text: String, val nonce: Long)
