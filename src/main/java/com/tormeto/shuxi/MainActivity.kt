package com.tormeto.shuxi

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import com.tormeto.shuxi.ui.AppRoot
import com.tormeto.shuxi.ui.ShareSeed

/** Launcher activity; shared text (ACTION_SEND) reaches AppRoot as a [ShareSeed]. */
class MainActivity : ComponentActivity() {
    private val seed = mutableStateOf<ShareSeed?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        seed.value = intent.toShareSeed()
        setContent { AppRoot(seed.value) }
    }

    // launchMode singleTask: a later share arrives here; its new nonce re-triggers AppRoot.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        seed.value = intent.toShareSeed()
    }
}

/** Turns shared text (ACTION_SEND) into a [ShareSeed] stamped with System.nanoTime(); null otherwise. */
private fun Intent.toShareSeed(): ShareSeed? {
    if (action != Intent.ACTION_SEND) return null
    val text = getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
    if (text.isEmpty()) return null
    return ShareSeed(text, System.nanoTime())
}
