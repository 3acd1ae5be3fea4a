/*
 * Robolectric UI tests for the parse screen. parse(paste, body) signs in, launches MainActivity,
 * types paste into the only text field, taps "开始提取" and then runs body. The wait helpers scroll
 * the first scrollable node towards the target on each poll, then check whether it is composed.
 */
package com.tormeto.shuxi

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Parse one share link from pasted text: sync with qualities, async with polling, a collection, an empty paste. */
@RunWith(ShuxiRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ParseLinkTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** Waits until [text] shows, scrolling the list to it (a lazy list composes only what it shows). */
    private fun waitText(text: String, ms: Long = 20_000) = rule.waitUntil(ms) {
        // The scroll throws while the text is not in the list yet. runCatching swallows that, and
        // the node check below decides.
        runCatching { show(text) }
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits until an item titled [title] shows (its cover carries the title). */
    private fun waitShown(title: String) = rule.waitUntil(20_000) {
        runCatching { rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasContentDescription(title, substring = true)) }
        rule.onAllNodes(hasContentDescription(title, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun show(text: String) = rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring = true))

    private fun parse(paste: String, body: () -> Unit) {
        Phone.signedIn()
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            waitText("开始提取")
            // An empty paste skips typing, so the tap goes through with an empty field.
            if (paste.isNotEmpty()) rule.onNode(hasSetTextAction()).performTextInput(paste)
            rule.onNodeWithText("开始提取").performClick()
            body()
        }
    }

    /**
     * The link sits inside other text and ends with a slash. A title ending in "abc123" shows the
     * link was pulled out of the text.
     */
    @Test fun pastedTextParsesItsLinkWithQualities() = parse("看看这个 https://v.douyin.com/video/abc123/ 复制打开") {
        waitText("提取完成，可以选择保存")
        rule.onNodeWithText("抖音 视频 abc123").assertExists()
        waitText("标清 480P")
        rule.onNodeWithText("标清 480P").performClick()
        // The wait is for "480p" in lower case, a text other than the button label just tapped.
        waitText("480p")
    }

    @Test fun foreignLinkRunsAsyncWithProgress() = parse("https://www.tiktok.com/@a/video/7300") {
        // The async job shows a step counter before it finishes.
        waitText("正在提取 1/2")
        waitText("提取完成，可以选择保存")
        rule.onNodeWithText("TikTok 视频 7300").assertExists()
    }

    @Test fun collectionAllThenLoadMore() = parse("https://www.bilibili.com/collection/c42") {
        waitText("选择要提取的范围")
        waitText("提取全部")
        rule.onNodeWithText("提取全部").performClick()
        waitShown("第 1 集")
        waitText("加载更多")
        // The button shows before it is enabled, so the test waits for the enabled state, or the
        // click could be lost.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("加载更多") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("加载更多").performScrollTo().performClick()
        // Episode 5 only arrives with the next page.
        waitShown("第 5 集")
    }

    @Test fun emptyPasteShowsMessage() = parse("") {
        waitText("请先粘贴要提取的链接", 5_000)
    }
}
