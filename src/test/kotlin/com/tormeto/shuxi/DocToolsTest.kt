/*
 * Runs each document tool end to end, feeding inputs through PickedFiles, a ContentProvider
 * registered under PICKED that answers content Uris as a system picker does. start() signs in,
 * registers MediaStoreStandIn and PickedFiles before launching MainActivity, then waits for the
 * "智能工具" tab. One test drives PDF to Word through the screen, including the picker request and the
 * open-file intent; the other calls ConvertViewModel directly for every catalog tool and checks
 * each file saved under Download. Inputs are built in memory: a minimal PDF text, a one-entry ZIP
 * for Office files and a blank image from ImageIO.
 */
package com.tormeto.shuxi

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tormeto.shuxi.device.MediaStoreStandIn
import com.tormeto.shuxi.logic.docMime
import com.tormeto.shuxi.logic.docTools
import com.tormeto.shuxi.ui.ConvertViewModel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(ShuxiRunner::class)
class DocToolsTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<ShuxiApp>()

    /** A file the test made, handed out as the system picker does: a content Uri carrying its display name. */
    private fun picked(name: String, bytes: ByteArray): Uri {
        // The file lives at cacheDir/picked/name, the same path PickedFiles.file rebuilds from the
        // Uri's last segment, so both must agree.
        File(app.cacheDir, "picked/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // Uri.encode escapes names such as "季度报告.pdf"; lastPathSegment decodes them back on the
        // provider side.
        return Uri.parse("content://$PICKED/${Uri.encode(name)}")
    }

    private fun pdf(text: String) = "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\nBT ($text) Tj ET\n%%EOF\n".toByteArray()

    /**
     * A ZIP with one named entry, enough to begin with the "PK" signature Office files carry.
     */
    private fun office(entry: String, text: String) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry(entry)); it.write("<t>$text</t>".toByteArray()) }
    }.toByteArray()

    /**
     * A 40×30 black RGB image encoded in the given ImageIO format, "png" or "jpg".
     */
    private fun image(format: String) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), format, it)
    }.toByteArray()

    private fun start(): ActivityScenario<MainActivity> {
        Phone.signedIn()
        MediaStoreStandIn.register()
        // The provider is registered before launch so the picked Uris resolve once handed to the
        // app.
        Robolectric.setupContentProvider(PickedFiles::class.java, PICKED)
        return ActivityScenario.launch<MainActivity>(Phone.launchIntent()).also {
            rule.waitUntil(10_000) { rule.onAllNodesWithText("智能工具").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /** Runs the main looper (the view model's coroutines) until [done], for at most 15 s. */
    private fun until(done: () -> Boolean) {
        // Fails with "timed out" once 15 s of wall-clock time pass without done() turning true;
        // each round goes through Phone.settle with 50.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Phone.settle(rule, 50)
        }
    }

    @Test fun pdfToWordIsSavedToDownloadsAndOpens() {
        start().use { scenario ->
            rule.onAllNodesWithText("智能工具")[0].performClick()
            rule.onAllNodesWithText("文档转换")[0].performClick()
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("PDF 转 Word"))
            rule.onNodeWithText("PDF 转 Word").performClick()
            // Tapping download before choosing a file only shows a prompt.
            rule.onNodeWithText("下载 Word 文档").performClick()
            rule.onNodeWithText("请先选择一份 PDF").assertExists()
            rule.onNodeWithText("选择 PDF").performClick()
            scenario.onActivity { activity ->
                val pick = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
                shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked("季度报告.pdf", pdf("Q3 revenue"))))
            }
            // Clearing the recorded intents makes the next started activity the view intent from
            // "打开文件" and not the picker request.
            shadowOf(app).clearNextStartedActivities()
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("季度报告.pdf")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("下载 Word 文档").performScrollTo().performClick()
            rule.waitUntil(15_000) { rule.onAllNodes(hasText("打开文件")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("已保存到 下载/速析去水印/季度报告.docx").assertExists()
            val saved = MediaStoreStandIn.files().getValue("Download/速析去水印/季度报告.docx").readBytes()
            // A .docx is a ZIP, so the saved bytes must begin with "PK".
            assertEquals("PK", String(saved, 0, 2))

            rule.onNodeWithText("打开文件").performScrollTo().performClick()
            val view = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(docMime("docx"), view.type)
            // The view intent's Uri must open to the same bytes that were saved.
            assertTrue(saved.contentEquals(app.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() }))
        }
    }

    @Test fun everyDocToolConvertsAFileMadeForIt() {
        start().use { scenario ->
            lateinit var vm: ConvertViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[ConvertViewModel::class.java] }
            val plan = picked("plan.pdf", pdf("plan"))
            val photo = picked("photo.png", image("png"))
            val done = mutableListOf<String>()
            // Opens the tool, applies its options, adds the files, waits until all are listed,
            // submits, waits for loading to end, then expects no error, the save message and a
            // non-empty saved file.
            fun run(id: String, files: List<Uri>, saved: String, options: ConvertViewModel.() -> Unit = {}) {
                vm.open(id)
                vm.options()
                if (files.isNotEmpty()) vm.addFiles(files)
                // Files are added asynchronously; for wenku the empty list matches at once.
                until { vm.ui.value.files.size == files.size }
                vm.submit()
                until { !vm.ui.value.loading }
                // The tool id as the assertion message names the tool that failed.
                assertEquals(id, "", vm.ui.value.error)
                assertEquals(id, "已保存到 下载/速析去水印/$saved", vm.ui.value.info)
                assertTrue(id, MediaStoreStandIn.files().getValue("Download/速析去水印/$saved").length() > 0)
                done += id
            }
            // wenku takes a link, not files; its result is named from the first 12 characters of
            // the document id, here "0123456789ab".
            run("wenku", emptyList(), "wenku_0123456789ab.pdf") {
                setUrl("https://wenku.baidu.com/view/0123456789abcdef0123.html"); setFormat("original")
            }
            run("pdf", listOf(plan), "plan.docx")
            run("pdf-to-excel", listOf(plan), "plan.xlsx")
            run("pdf-to-ppt", listOf(plan), "plan.pptx")
            run("pdf-to-images", listOf(plan), "plan_images.zip")
            run("word", listOf(picked("memo.docx", office("word/document.xml", "memo"))), "memo.pdf")
            run("excel-to-pdf", listOf(picked("sheet.xlsx", office("xl/sharedStrings.xml", "sheet"))), "sheet.pdf")
            run("ppt-to-pdf", listOf(picked("deck.pptx", office("ppt/slides/slide1.xml", "deck"))), "deck.pdf")
            run("image-to-pdf", listOf(picked("scan.jpg", image("jpg"))), "scan.pdf")
            run("pdf-merge", listOf(plan, picked("annex.pdf", pdf("annex"))), "plan_merged.pdf")
            // Pages "1;1" with separate output give a zip.
            run("pdf-split", listOf(plan), "plan_split.zip") { setPages("1;1"); setSeparate(true) }
            run("pdf-watermark", listOf(plan), "plan_watermark.pdf") {
                // The mark image loads asynchronously, so the run waits until the state holds it
                // before submitting.
                setMark(photo); setAlpha(40); until { ui.value.mark != null }
            }
            run("document-compress", listOf(plan), "plan_compressed.pdf") { setRatio("low") }
            run("image-to-text", listOf(photo), "photo.txt") { setOutput("txt") }
            // The order of ids run must equal the catalog, so a tool added to docTools without a
            // case here fails the test.
            assertEquals(docTools.map { it.id }, done)
        }
    }

    private companion object { const val PICKED = "com.tormeto.shuxi.test.picked" }
}

/** The system picker's documents provider: the test's files under their display names. */
private class PickedFiles : ContentProvider() {
    /**
     * Maps a Uri back to the file picked() wrote, by its decoded last path segment.
     */
    private fun file(uri: Uri) = File(context!!.cacheDir, "picked/${uri.lastPathSegment}")
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, file(uri).length())) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * No MIME type is given; the app works from the display name.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
