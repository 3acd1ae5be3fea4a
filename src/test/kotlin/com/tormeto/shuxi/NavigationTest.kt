/*
 * Robolectric UI tests for moving between screens. Each test signs in, launches MainActivity,
 * waits for the parse screen's heading, and after every tap waits for the heading of the screen it
 * expects. waitFor comes from AuthSteps, so a screen that never appears fails the test by timeout.
 */
package com.tormeto.shuxi

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.tormeto.shuxi.AuthSteps.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Navigation: the dock's five tabs, the tab menu's entries, Tools' cloud / document switch. */
@RunWith(ShuxiRunner::class)
class NavigationTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** Each screen's own heading. */
    private val parse = "提取无水印素材"
    private val cloud = "算力估算"
    private val docs = "选工具转换"
    private val history = "最近的提取结果。点封面打开，链接失效时再重新提取。"
    private val platforms = "已开通的平台可以直接提取。未开通的请联系管理员。"
    private val account = "我的账户"

    @Test fun dockTabsOpenTheirScreens() {
        Phone.signedIn()
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            waitFor(rule, hasText(parse))
            // Each pair is a dock label and the heading it should bring up. "提取素材" comes last, so
            // the loop also checks the dock can return to the start screen.
            for ((tab, heading) in listOf("智能工具" to cloud, "使用记录" to history, "支持平台" to platforms, "我的" to account, "提取素材" to parse)) {
                rule.onNodeWithText(tab).performClick()
                waitFor(rule, hasText(heading))
            }
        }
    }

    @Test fun tabMenuEntriesLandWhereTheySay() {
        Phone.signedIn()
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            waitFor(rule, hasText(parse))
            // Entries are found by their hints (their titles repeat the dock's labels).
            for ((hint, heading) in listOf(
                "PDF、Word、Excel、PPT、图片转换，以及文库下载。" to docs,
                "去水印、去背景、降噪、人声分离和语音转文字。" to cloud,
                "查看解析记录和转换记录。" to history,
                "查看哪些平台可以解析。" to platforms,
                "查看额度和购买。" to account,
                "粘贴分享链接，保存视频、图片和文案。" to parse,
            )) {
                // The menu is reopened on every round because picking an entry closes it. The
                // assertDoesNotExist on the hint below checks exactly that.
                rule.onNodeWithText("菜单").performClick()
                rule.onNodeWithText(hint).performScrollTo().performClick()
                // A timeout is rethrown with the hint and heading in its message, so a failure
                // names the entry that went wrong.
                runCatching { waitFor(rule, hasText(heading)) }.onFailure { throw AssertionError("$hint did not open $heading", it) }
                rule.onNodeWithText(hint).assertDoesNotExist()
            }
        }
    }

    @Test fun toolsSwitchBetweenCloudAndDocumentTools() {
        Phone.signedIn()
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            waitFor(rule, hasText(parse))
            rule.onNodeWithText("智能工具").performClick()
            waitFor(rule, hasText(cloud))
            // The switch heads the list, before the "文档转换" card and the dock.
            rule.onAllNodes(hasText("文档转换")).onFirst().performClick()
            waitFor(rule, hasText(docs))
            // Scrolling down to "PDF 转 Word" shows the document tool list is reachable by
            // scrolling. Scrolling back to its heading brings the switch on screen again before it
            // is tapped.
            rule.onNode(hasScrollAction()).performScrollToNode(hasText("PDF 转 Word"))
            rule.onNode(hasScrollAction()).performScrollToNode(hasText(docs))
            rule.onAllNodes(hasText("智能工具")).onFirst().performClick()
            waitFor(rule, hasText(cloud))
            // After switching back, the document heading must be gone, so the two tool lists are
            // never shown together.
            rule.onNodeWithText(docs).assertDoesNotExist()
        }
    }
}
