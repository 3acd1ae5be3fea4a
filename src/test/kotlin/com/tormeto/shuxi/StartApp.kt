package com.tormeto.shuxi

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.tormeto.shuxi.stubs.Host
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): `mvn test -Dtest=StartApp [-Dshare="text"]`. Starts the backend
 * stand-in, launches ShuxiApp and MainActivity as Android does (with the shared text as
 * ACTION_SEND when given), runs what the app started, and writes a screenshot.
 * Not matched by surefire's default includes, so the test command skips it.
 */
@RunWith(ShuxiRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        println("backend stand-in: account ${Host.backend.accountBase}, open ${Host.backend.openBase}")
        val share = System.getProperty("share")?.takeIf { it.isNotBlank() }
        ActivityScenario.launch<MainActivity>(Phone.launchIntent(share)).use { scenario ->
            Phone.settle(rule, 3000)
            Phone.runStartedServices()
            Phone.settle(rule, 500)
            val out = File(System.getProperty("screenshot", "target/screenshots/start.png")).absoluteFile
            scenario.onActivity { Phone.screenshot(it, out) }
            println("screenshot: $out")
        }
    }
}
