/*
 * Opens the supported-platforms page of a signed-in app from the workbench and checks which
 * channels each filter shows: the callable-only view comes first, then 全部, then back again.
 * scrollTo drives the only scrollable node, since onNode fails when several match, until a
 * matching text is found, because channels lower in the list need scrolling before they can be
 * asserted.
 */
package com.tormeto.shuxi

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.tormeto.shuxi.AuthSteps.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Supported platforms: the channels grouped by category, callable only or all. */
@RunWith(ShuxiRunner::class)
class PlatformsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun filterSwitchesBetweenCallableAndAllChannels() {
        Phone.signedIn()
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            waitFor(rule, hasText("提取无水印素材"))
            rule.onNodeWithText("支持平台").performClick()
            // stubs/data/channels.json: 26 channels, 22 callable (7 of them cloud tools, in no platform group).
            waitFor(rule, hasText("已开通 22 / 26 个平台"))
            rule.onNodeWithText("视频平台").assertExists()
            rule.onNodeWithText("抖音").assertExists()
            // 最右 and 可灵 are missing from the callable-only view but turn up once 全部 is chosen.
            rule.onNodeWithText("最右").assertDoesNotExist()
            scrollTo("AI 平台")
            rule.onNodeWithText("豆包").assertExists()
            rule.onNodeWithText("可灵").assertDoesNotExist()
            rule.onNodeWithText("AI 去水印").assertDoesNotExist()

            scrollTo("全部")
            rule.onNodeWithText("全部").performClick()
            scrollTo("最右")
            scrollTo("拼多多")
            scrollTo("可灵")
            // AI 去水印 stays absent even under 全部.
            rule.onNodeWithText("AI 去水印").assertDoesNotExist()

            // Back to callable only: the filter button heads the list, before the "已开通" chips.
            scrollTo("全部")
            rule.onAllNodes(hasText("已开通")).onFirst().performClick()
            rule.onNodeWithText("抖音").assertExists()
            rule.onNodeWithText("最右").assertDoesNotExist()
        }
    }

    private fun scrollTo(text: String) {
        // performScrollToNode already fails when no child matches; assertExists then checks that
        // the node is in the tree.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).assertExists()
    }
}
