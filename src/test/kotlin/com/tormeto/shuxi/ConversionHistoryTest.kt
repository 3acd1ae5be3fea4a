/*
 * Tests the conversion-history list end to end: each test makes records through app.graph.open,
 * the same API object the app holds, then launches MainActivity and walks to the "转换记录" tab with
 * openConversions before checking the list. The helpers pdf, merged and denoised build input files
 * in the cache directory and run real tool calls, so the rows already exist when the screen loads.
 * Rows load asynchronously, so waitFor and scrollTo poll the Compose tree for up to 10 s instead
 * of asserting at once. Each UI test calls Phone.signedIn() before it makes any record or launches
 * the activity.
 */
package com.tormeto.shuxi

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.tormeto.shuxi.data.ApiException
import com.tormeto.shuxi.data.OpenApi
import com.tormeto.shuxi.device.MediaStoreStandIn
import com.tormeto.shuxi.stubs.Host
import com.tormeto.shuxi.ui.ConvertViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/** The conversion history (History tab, "转换记录"): pages, covers, page preview, audio play, download. */
@RunWith(ShuxiRunner::class)
@Config(qualifiers = "w400dp-h800dp") // a phone's screen: the page preview dialog needs its height
class ConversionHistoryTest {
    /**
     * An empty rule launches no activity: each test starts MainActivity itself with
     * ActivityScenario, and the rule only finds and drives nodes in it.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<ShuxiApp>()

    private fun pdf(name: String): Triple<File, String, String> {
        val f = File(app.cacheDir, name)
        // The body carries the file name, so each input differs in content; the Triple is (file,
        // display name, MIME type), the form convertDoc takes for its inputs.
        f.writeText("%PDF-1.4\n1 0 obj << /Type /Page >> endobj\nBT ($name) Tj ET\n%%EOF\n")
        return Triple(f, name, "application/pdf")
    }

    /** A PDF merge run through the document tools, as an earlier session would have made it (three pages). */
    private fun merged(stem: String) = runBlocking {
        // Merges "$stem.pdf", "${stem}b.pdf" and "${stem}c.pdf" into a result named "$stem.pdf",
        // then deletes the local result file, leaving only the record the history lists.
        app.graph.open.convertDoc("pdf-merge", listOf(pdf("$stem.pdf"), pdf("${stem}b.pdf"), pdf("${stem}c.pdf")), emptyMap(), null, "$stem.pdf").file.delete()
    }

    /** A denoise run of the cloud tools (its result previews as audio). */
    private fun denoised() = runBlocking {
        val wav = File(app.cacheDir, "voice.wav")
        // 16,000 unsigned 8-bit samples alternating between +40 and -40 every 20 samples; at 8000
        // Hz that is a 40-sample period, a 200 Hz square wave lasting 2 s.
        val pcm = ByteArray(16_000) { (if (it / 20 % 2 == 0) 40 else -40).toByte() }
        // A 44-byte WAV header: the RIFF size is 36 plus the data length, then a 16-byte fmt chunk
        // with format 1 (PCM), one channel, 8000 Hz, byte rate 8000, block align 1 and 8 bits per
        // sample, then the data chunk.
        wav.writeBytes("RIFF".toByteArray() + le(36 + pcm.size) + "WAVEfmt ".toByteArray() + le(16) + byteArrayOf(1, 0, 1, 0) +
            le(8000) + le(8000) + byteArrayOf(1, 0, 8, 0) + "data".toByteArray() + le(pcm.size) + pcm)
        val url = app.graph.open.uploadMedia("/api/open/audio-upload", wav, "voice.wav", "audio/wav")
        val task = app.graph.open.submitAudio(url, "audio-denoise").taskId
        // Polls with no pause until the task reports "completed", so a finished audio record
        // exists before the history screen opens.
        while (app.graph.open.pollTool("/api/open/audio-process/$task").status != "completed") Unit
    }

    /**
     * 32-bit little-endian bytes as the WAV header needs them, e.g. le(8000) = 0x40, 0x1F, 0x00,
     * 0x00.
     */
    private fun le(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * performScrollToNode throws while the list or the node is not there yet; runCatching turns
     * each throw into another try until it succeeds or 10 s pass.
     */
    private fun scrollTo(text: String) =
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess }

    /**
     * The caller owns the returned scenario and closes it with use.
     */
    private fun openConversions(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch<MainActivity>(Phone.launchIntent())
        waitFor("使用记录")
        rule.onNodeWithText("使用记录").performClick()
        waitFor("转换记录")
        rule.onNodeWithText("转换记录").performClick()
        return scenario
    }

    @Test fun pagesAndCovers() {
        Phone.signedIn()
        // Records are made doc1 first, and the assertions below expect doc21 on page one and doc1
        // only after "加载更多".
        for (i in 1..21) merged("doc$i")
        openConversions().use {
            scrollTo("doc21.pdf")
            // 20 a page: the first run comes with the second page.
            scrollTo("加载更多")
            assertTrue(rule.onAllNodes(hasText("doc1.pdf")).fetchSemanticsNodes().isEmpty())
            rule.onNodeWithText("加载更多").performClick()
            scrollTo("doc1.pdf")
            // At least one list request must have fetched a record's cover from the conversions
            // cover endpoint.
            assertTrue(Host.backend.requests.any { Regex("GET /api/open/conversions/\\d+/cover").matches(it) })
        }
    }

    @Test fun previewsPagesAndPlaysAudio() {
        // Robolectric's player needs media info for any source it is given; this reports a 4000 ms
        // duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
        Phone.signedIn()
        merged("report")
        denoised()
        openConversions().use {
            scrollTo("预览")
            rule.onNodeWithText("预览").performClick()
            // The merged record has three pages, one per input, so the preview counts "1 / 3".
            waitFor("1 / 3")
            rule.onNodeWithText("下一页").performClick()
            waitFor("2 / 3")
            rule.onNodeWithText("关闭").performClick()
            scrollTo("播放")
            rule.onNodeWithText("播放").performClick()
            // The audio downloads and starts: its button turns to pause.
            waitFor("暂停")
            rule.onNodeWithText("关闭").performClick()
        }
    }

    @Test fun downloadsIntoDownloads() {
        MediaStoreStandIn.register()
        Phone.signedIn()
        merged("minutes")
        openConversions().use {
            scrollTo("下载")
            rule.onNodeWithText("下载").performClick()
            waitFor("已保存到 下载/速析去水印/minutes_merged.pdf")
            val saved = MediaStoreStandIn.files()["Download/速析去水印/minutes_merged.pdf"]!!
            // Page one must hold exactly one record; downloading it again and comparing the bytes
            // shows the file saved to Downloads equals what the service returns.
            val record = runBlocking { app.graph.open.conversions(1).rows.single() }
            assertArrayEquals(runBlocking { app.graph.open.downloadConversion(record.id, "x").file.readBytes() }, saved.readBytes())
        }
    }

    @Test fun refreshDuringADownloadLeavesTheNextDownloadFree() {
        MediaStoreStandIn.register()
        Phone.signedIn()
        merged("agenda")
        openConversions().use { s ->
            scrollTo("下载")
            // Download, then refresh at once: the download is dropped, and its row is free again ("下载", not "保存中…").
            s.onActivity {
                // Calls the view model directly on the main thread so the refresh comes straight
                // after the save starts, before the download can finish.
                val vm = ViewModelProvider(it)[ConvertViewModel::class.java]
                vm.saveRecord(vm.ui.value.historyRows.single())
                vm.loadHistory(reset = true)
            }
            scrollTo("下载")
            rule.onNodeWithText("下载").performClick()
            waitFor("已保存到 下载/速析去水印/agenda_merged.pdf")
        }
    }

    @Test fun droppedConnectionFailsTheDownloadWithItsMessage() {
        Phone.signedIn()
        // Every request through this client throws a socket timeout in its interceptor, so the
        // download never reaches the network.
        val dropped = OkHttpClient.Builder().addInterceptor { throw java.net.SocketTimeoutException("timeout") }.build()
        val error = assertThrows(ApiException::class.java) {
            runBlocking { OpenApi(dropped, app.graph.store, app.graph.events).downloadConversion(1, "x") }
        }
        // The timeout must reach the caller as an ApiException carrying this fixed message.
        assertTrue(error.message == "下载没有完成，请稍后再试")
    }

    @Test fun failedRunShowsItsError() {
        Phone.signedIn()
        // A merge of one file fails on the service and is recorded with its reason.
        runCatching { runBlocking { app.graph.open.convertDoc("pdf-merge", listOf(pdf("alone.pdf")), emptyMap(), null, "alone.pdf") } }
        openConversions().use {
            scrollTo("alone.pdf")
            waitFor("请选择至少两份 PDF")
            // A failed record shows its reason and offers no download button.
            assertTrue(rule.onAllNodesWithText("下载").fetchSemanticsNodes().isEmpty())
        }
    }
}
