package com.tormeto.shuxi

import android.content.Intent
import com.tormeto.shuxi.ui.ShareSeed

/** Turns shared text (ACTION_SEND) into a [ShareSeed] stamped with System.nanoTime(); null otherwise. */
private fun Intent.toShareSeed(): ShareSeed? {
    if (action != Intent.ACTION_SEND) return null
    val text = getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
    if (text.isEmpty()) return null
    return ShareSeed(text, System.nanoTime())
}
