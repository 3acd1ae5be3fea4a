package com.tormeto.shuxi

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(ShuxiRunner::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun startsOnSignInWithCaptchaImage() {
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("点击刷新验证码")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("点击刷新验证码").assertExists()
            rule.onNodeWithText("速析去水印").assertExists()
        }
    }
}
