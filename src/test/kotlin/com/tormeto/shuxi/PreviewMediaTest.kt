/*
 * Parses links served by Host.backend, opens the preview of one result item, and checks what the
 * dialog did and which media were fetched. preview() counts Host.backend.requests just before the
 * tap and returns only the later GETs under /media/ or /download/. It also sets previewFailed when
 * 暂时无法预览 shows, and the tests assert that flag after it returns. The video test also counts live
 * ExoPlayer:Playback threads after the activity has closed.
 */
package com.tormeto.shuxi

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.tormeto.shuxi.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Preview a result's media: an image with zoom, a video, an audio. */
@RunWith(ShuxiRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class PreviewMediaTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Each poll tries to scroll the first scrollable node to a node containing text, ignoring the
     * failure while none exists, then passes once any node contains it; waitUntil throws after ms,
     * 20 s by default.
     */
    private fun waitText(text: String, ms: Long = 20_000) = rule.waitUntil(ms) {
        runCatching { rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring = true)) }
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Holds only the latest preview's result, written just before the activity closes.
     */
    private var previewFailed = false

    /** Parses [link], taps the stage of the item titled [item] and returns the media paths the stand-in served meanwhile. */
    private fun preview(link: String, item: String, inDialog: () -> Unit): List<String> {
        Phone.signedIn()
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            waitText("开始提取")
            rule.onNode(hasSetTextAction()).performTextInput(link)
            rule.onNodeWithText("开始提取").performClick()
            waitText("提取完成，可以选择保存")
            rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasContentDescription(item))
            Phone.settle(rule, 500)
            // drop(before) below then keeps only the requests caused by the tap, the inDialog
            // steps and the 2 s settle.
            val before = Host.backend.requests.size
            rule.onAllNodesWithContentDescription(item)[0].performClick()
            inDialog()
            Phone.settle(rule, 2000)
            previewFailed = rule.onAllNodes(hasText("暂时无法预览", substring = true)).fetchSemanticsNodes().isNotEmpty()
            // The return runs inside use, so the list is built before the activity is closed.
            return Host.backend.requests.drop(before).filter { it.startsWith("GET /media/") || it.startsWith("GET /download/") }
        }
    }

    @Test fun imageWithZoom() {
        preview("https://www.kuaishou.com/photo/i1", "图片 1") {
            waitText("放大")
            rule.onNodeWithText("放大").performClick()
            rule.onNodeWithText("还原").assertExists()
        }
        assertFalse(previewFailed)
    }

    @Test fun video() {
        // Direct first; the stand-in's MP4 (no moov box) doesn't play, so the player falls back to the previewStream proxy.
        val served = preview("https://v.douyin.com/video/v1/", "抖音 视频 v1") {}
        // served[0] must be the direct file, and a later request must be the proxy with a pt_
        // token and stream=1.
        assertTrue(served.toString(), served[0].endsWith("/video-0.mp4") && served.any { it.startsWith("GET /download/video.mp4?t=pt_") && it.endsWith("&stream=1") })
        // The direct player, dropped for the proxy, and the proxy player, gone with the dialog, are both released.
        fun players() = Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" && it.isAlive }
        // Player threads may outlive the activity briefly, so their count is polled every 50 ms
        // for up to 5 s before the assertion.
        val end = System.currentTimeMillis() + 5_000
        while (players() > 0 && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(0, players())
    }

    @Test fun audio() {
        val served = preview("https://music.douyin.com/music/a1", "抖音 音频 a1") {}
        assertTrue(served.toString(), served.any { it.endsWith("/audio.wav") })
        assertFalse(previewFailed)
    }
}
