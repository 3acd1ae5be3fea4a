/*
 * Tests copying from an extraction result: it pastes a link into the text field, starts
 * extraction, copies the first media link, then opens the "文案(2)" tab and copies all its text,
 * checking the clipboard each time. The result list scrolls and recomposes while content arrives,
 * so each wait retries its scroll or click instead of trusting one touch.
 */
package com.tormeto.shuxi

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tormeto.shuxi.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Copy a media link and the texts of a result. */
@RunWith(ShuxiRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class CopyResultTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Each poll first tries to scroll the first scrollable node to a node containing the text,
     * ignoring failure, then checks whether such a node exists; the match is a substring match and
     * the default limit is 20 s.
     */
    private fun waitText(text: String, ms: Long = 20_000) = rule.waitUntil(ms) {
        runCatching { rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring = true)) }
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private val clipboard get() = ApplicationProvider.getApplicationContext<ShuxiApp>()
        .getSystemService(ClipboardManager::class.java)!!

    /**
     * Throws when the clipboard is empty, so it is read only after clickUntilCopied has seen a
     * clip.
     */
    private fun clip(): String = clipboard.primaryClip!!.getItemAt(0).text.toString()

    // Runs the button's click action until something lands on the cleared clipboard: a touch could
    // miss a button that the list had not yet scrolled into view.
    private fun clickUntilCopied(text: String) {
        // Clearing first makes hasPrimaryClip a sign that this click copied something, not a clip
        // left from an earlier step.
        clipboard.clearPrimaryClip()
        rule.waitUntil(20_000) {
            // The semantics click runs the handler without touch coordinates, so it works even
            // when the button is off screen.
            runCatching { rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick) }
            clipboard.hasPrimaryClip()
        }
    }

    @Test fun copyLinkAndTexts() {
        Phone.signedIn()
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            waitText("开始提取")
            rule.onNode(hasSetTextAction()).performTextInput("https://v.douyin.com/video/c1/")
            rule.onNodeWithText("开始提取").performClick()
            waitText("复制链接")
            clickUntilCopied("复制链接")
            // The link must lie under the backend's "/media/" path and end in the first video's
            // file; passing clip() as the message shows the actual value on failure.
            assertTrue(clip(), clip().startsWith(Host.backend.openBase + "/media/") && clip().endsWith("/video-0.mp4"))
            waitText("文案(2)")
            // Taps the tab until its pane shows (a tap during a recomposition of the list can miss).
            rule.waitUntil(20_000) {
                runCatching { rule.onNodeWithText("文案(2)").performScrollTo().performClick() }
                rule.onAllNodes(hasText("复制全部")).fetchSemanticsNodes().isNotEmpty()
            }
            clickUntilCopied("复制全部")
            // "复制全部" copies the text, a blank line, then the source link after "原链接：".
            assertEquals("抖音 视频 c1\n\n原链接：https://v.douyin.com/video/c1/", clip())
        }
    }
}
