/*
 * Robolectric UI tests for the parse history list. Each test signs in, seeds records with parsed
 * before launch, and then openHistory launches MainActivity and taps the history dock tab. The
 * scenario it returns is closed by use. Checks read the composed texts, and some go past the
 * screen through app.graph.open.records, the clipboard, the media store files or
 * Host.backend.requests.
 */
package com.tormeto.shuxi

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tormeto.shuxi.device.MediaStoreStandIn
import com.tormeto.shuxi.stubs.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The parse history (History tab, "解析记录"): pages, filter, refresh, delete, reopen and save, re-extract, copy. */
@RunWith(ShuxiRunner::class)
class ParseHistoryTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<ShuxiApp>()

    /** Parses made before the app starts, as earlier sessions would have left them. */
    private fun parsed(vararg urls: String) = runBlocking {
        // URLs are parsed one at a time in the given order. pagesFilterAndRefresh relies on d1
        // being the oldest record.
        urls.forEach { app.graph.open.parse(it, null, null, it, false) }
    }

    /**
     * Polls the semantics tree instead of asserting once, since the list fills in after network
     * calls. It fails with a timeout after ms.
     */
    private fun waitFor(text: String, ms: Long = 10_000) =
        rule.waitUntil(ms) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun openHistory(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch<MainActivity>(Phone.launchIntent())
        // Waits for the dock label first, as the activity may not have composed yet when launch
        // returns.
        waitFor("使用记录")
        rule.onNodeWithText("使用记录").performClick()
        return scenario
    }

    @Test fun pagesFilterAndRefresh() {
        val token = Phone.signedIn()
        // Gives this account room for the 12 parses seeded next plus the BV2 parse made later.
        Host.backend.setParseQuota(token, 30)
        // Seeds 11 Douyin records (d1..d11) and then BV1, 12 in all. At 10 a page, the first page
        // ends before d2 and d1.
        parsed(*Array(11) { "https://v.douyin.com/video/d${it + 1}" }, "https://www.bilibili.com/video/BV1")
        openHistory().use {
            waitFor("哔哩哔哩 视频 BV1")
            // 10 a page: the oldest parse comes with the second page.
            assertTrue(rule.onAllNodes(hasText("抖音 视频 d1")).fetchSemanticsNodes().isEmpty())
            // hasScrollToIndexAction picks out the lazy history list; the scroll is what composes
            // rows further down.
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("加载更多"))
            rule.onNodeWithText("加载更多").performClick()
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("抖音 视频 d1"))
            waitFor("抖音 视频 d1")
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("B站"))
            // The filter reloads asynchronously, so the test waits up to 5 s for d11 to drop out
            // instead of asserting at once.
            rule.onNodeWithText("B站").performClick()
            waitFor("哔哩哔哩 视频 BV1")
            rule.waitUntil(5000) { rule.onAllNodes(hasText("抖音 视频 d11")).fetchSemanticsNodes().isEmpty() }
            // Refresh picks up a parse made meanwhile.
            parsed("https://www.bilibili.com/video/BV2")
            rule.onNodeWithText("刷新").performClick()
            waitFor("哔哩哔哩 视频 BV2")
        }
    }

    @Test fun deleteAsksFirst() {
        Phone.signedIn()
        parsed("https://v.douyin.com/video/gone1")
        openHistory().use {
            waitFor("抖音 视频 gone1")
            // First round: "取消" must keep the record. Second round: the second "删除" click hits the
            // dialog's confirm button, which shares the menu entry's text.
            rule.onNodeWithText("更多").performClick()
            rule.onNodeWithText("删除").performClick()
            rule.onNodeWithText("删除记录").assertExists()
            rule.onNodeWithText("取消").performClick()
            rule.onNodeWithText("抖音 视频 gone1").assertExists()
            rule.onNodeWithText("更多").performClick()
            rule.onNodeWithText("删除").performClick()
            rule.onNodeWithText("删除").performClick()
            waitFor("已删除")
            rule.onNodeWithText("抖音 视频 gone1").assertDoesNotExist()
            // Reads page 1 again through app.graph.open, so the record is gone from the source and
            // not only hidden on screen.
            assertEquals(0, runBlocking { app.graph.open.records(1).total })
        }
    }

    @Test fun reopenAndSaveAnItem() {
        // Registered before launch so the save lands in MediaStoreStandIn.files(), which is read
        // at the end.
        MediaStoreStandIn.register()
        Phone.signedIn()
        parsed("https://v.douyin.com/video/keep1")
        openHistory().use {
            waitFor("抖音 视频 keep1")
            // The cover's content description is the title. Tapping it opens the stored result,
            // whose screen shows "返回".
            rule.onNodeWithContentDescription("抖音 视频 keep1").performClick()
            waitFor("返回")
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("保存视频", substring = true))
            rule.onNodeWithText("保存视频", substring = true).performClick()
            // Robolectric only records started services; this runs them so the save actually
            // happens.
            Phone.runStartedServices()
            // The save reports done on the screen, and the video sits in the gallery under Movies.
            rule.waitUntil(15_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("已保存到 视频/速析去水印/", substring = true)) }.isSuccess }
            // single() fails if no file, or more than one, was written under Movies. A size over
            // 1024 bytes rules out an empty body.
            val saved = MediaStoreStandIn.files().filterKeys { it.startsWith("Movies/速析去水印/") }.values.single()
            assertTrue(saved.length() > 1024)
        }
    }

    @Test fun reExtractLandsInParse() {
        Phone.signedIn()
        parsed("https://v.douyin.com/video/again1")
        openHistory().use {
            waitFor("抖音 视频 again1")
            // Counts the parse requests before the tap, so the later wait proves re-extract sent a
            // new request.
            val before = Host.backend.requests.count { it.startsWith("POST /api/open/video-parse") }
            rule.onNodeWithText("更多").performClick()
            rule.onNodeWithText("重新提取").performClick()
            // Re-extract puts the stored link into the parse screen's text field.
            rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText("https://v.douyin.com/video/again1")).fetchSemanticsNodes().isNotEmpty() }
            rule.waitUntil(10_000) { Host.backend.requests.count { it.startsWith("POST /api/open/video-parse") } > before }
            // The result pane, below the input card.
            rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("抖音 视频 again1")) }.isSuccess }
        }
    }

    @Test fun copyLink() {
        Phone.signedIn()
        parsed("https://v.douyin.com/video/copy1")
        openHistory().use {
            waitFor("抖音 视频 copy1")
            rule.onNodeWithText("更多").performClick()
            rule.onNodeWithText("复制链接").performClick()
            // The clipboard is read straight from the system service right after the tap.
            val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
            assertEquals("https://v.douyin.com/video/copy1", clip?.getItemAt(0)?.text?.toString())
        }
    }

    @Test fun emptyHistoryShowsItsText() {
        Phone.signedIn()
        // Nothing is seeded, so a fresh account has no records and the empty text must show.
        openHistory().use { waitFor("暂无解析记录") }
    }
}
