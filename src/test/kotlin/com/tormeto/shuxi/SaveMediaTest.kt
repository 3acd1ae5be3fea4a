/*
 * Parses links in one signed-in activity, taps a save button for each and checks the messages
 * shown and the files MediaStoreStandIn recorded. The services the taps started are run by
 * Phone.runStartedServices, so the success messages are awaited only after all three taps.
 * MediaStoreStandIn.register() is called before the launch in both tests.
 */
package com.tormeto.shuxi

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.tormeto.shuxi.device.MediaStoreStandIn
import com.tormeto.shuxi.stubs.Host
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Save a result's media to the gallery through DownloadService, MediaSaver and MediaStore; a body that isn't media fails. */
@RunWith(ShuxiRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class SaveMediaTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun waitText(text: String, ms: Long = 20_000) = rule.waitUntil(ms) {
        runCatching { rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring = true)) }
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun parseAndSave(link: String, button: String) {
        // Replacing rather than typing removes the previous link, so each call parses only its
        // own.
        rule.onNode(hasSetTextAction()).performTextReplacement(link)
        rule.onNodeWithText("开始提取").performClick()
        waitText("提取完成，可以选择保存")
        // Also scrolls the button into the list before it is clicked by substring.
        waitText(button)
        rule.onNodeWithText(button, substring = true).performClick()
    }

    @Test fun savesImagesVideoAndAudio() {
        MediaStoreStandIn.register()
        Phone.signedIn()
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            waitText("开始提取")
            parseAndSave("https://www.instagram.com/p/sv1", "全部保存") // foreign gallery: proxy, a download token each
            parseAndSave("https://www.tiktok.com/@a/video/sv2", "保存视频") // foreign video: proxy with the result's play token
            parseAndSave("https://www.douyin.com/music/sv3", "保存音频") // direct
            Phone.runStartedServices()
            waitText("已保存到 图片/速析去水印/图片 2.png")
            waitText("已保存到 视频/速析去水印/TikTok 视频 sv2.mp4")
            waitText("已保存到 音乐/速析去水印/抖音 音频 sv3.wav")
            val files = MediaStoreStandIn.files()
            for (name in listOf("Pictures/速析去水印/图片 1.png", "Movies/速析去水印/TikTok 视频 sv2.mp4", "Music/速析去水印/抖音 音频 sv3.wav")) {
                // A missing file counts as length 0, so each name must exist and exceed 1024
                // bytes; the message lists the saved keys.
                assertTrue("$name in ${files.keys}", (files[name]?.length() ?: 0) > 1024)
            }
            // The two gallery images must differ byte for byte, so they were not both saved from
            // one body.
            assertFalse(files.getValue("Pictures/速析去水印/图片 1.png").readBytes().contentEquals(files.getValue("Pictures/速析去水印/图片 2.png").readBytes()))
            // The foreign video's save shows up as a /download/video.mp4 request with
            // foreign=1&attachment=1.
            assertTrue(Host.backend.requests.any { it.startsWith("GET /download/video.mp4?") && "foreign=1&attachment=1" in it })
        }
    }

    @Test fun playlistBodyFailsWithMessage() {
        MediaStoreStandIn.register()
        Phone.signedIn()
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            waitText("开始提取")
            parseAndSave("https://v.douyin.com/hls/h1", "保存视频")
            Phone.runStartedServices()
            waitText("抖音 视频 h1 下载的文件无法播放或已失效，请稍后重试")
            // Nothing reaches MediaStore when the downloaded body is refused; if something does,
            // the message prints what was saved.
            assertTrue(MediaStoreStandIn.files().toString(), MediaStoreStandIn.files().isEmpty())
        }
    }
}
