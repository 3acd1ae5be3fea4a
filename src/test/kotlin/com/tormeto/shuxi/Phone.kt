package com.tormeto.shuxi

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** What a phone does around the app: the launch intents, running started services, the screen. */
object Phone {
    fun launchIntent(share: String? = null): Intent {
        val app = ApplicationProvider.getApplicationContext<ShuxiApp>()
        val intent = if (share == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)
        return intent.setClass(app, MainActivity::class.java)
    }

    /**
     * A stored session, as after an earlier sign-in: a new account on the backend stand-in whose
     * JWT and open token sit in the app's encrypted store. Call before launching MainActivity.
     */
    fun signedIn(email: String = "user${System.nanoTime()}@shuxi.test"): String {
        val backend = com.tormeto.shuxi.stubs.Host.backend
        val token = backend.createAccount(email, "secret123")
        ApplicationProvider.getApplicationContext<ShuxiApp>().graph.store.save(backend.jwtFor(email), token)
        return token
    }

    /** Lets the app's network calls and frames run for about [ms]. */
    fun settle(rule: ComposeTestRule, ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            rule.waitForIdle()
            Thread.sleep(50)
        }
        rule.waitForIdle()
    }

    private val running = mutableMapOf<String, org.robolectric.android.controller.ServiceController<out android.app.Service>>()

    /**
     * Runs each service the app started, as Android does (Robolectric only records the start): a
     * service still running gets the new start on the same instance, else a new one is created.
     */
    fun runStartedServices() {
        val context = ApplicationProvider.getApplicationContext<ShuxiApp>()
        val app = shadowOf(context)
        while (true) {
            val intent = app.nextStartedService ?: return
            val key = "${System.identityHashCode(context)}/${intent.component!!.className}"
            val live = running[key]?.takeIf { !shadowOf(it.get()).isStoppedBySelf }
            if (live != null) live.withIntent(intent).startCommand(0, 1)
            else {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<android.app.Service>
                running[key] = Robolectric.buildService(cls, intent).create().startCommand(0, 1)
            }
        }
    }

    fun screenshot(activity: Activity, file: File): File {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
