package com.tormeto.shuxi

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import com.tormeto.shuxi.device.MediaStoreStandIn
import com.tormeto.shuxi.logic.BrushPoint
import com.tormeto.shuxi.logic.aiCreditBlocked
import com.tormeto.shuxi.logic.isAiCreditError
import com.tormeto.shuxi.model.AiToolTrial
import com.tormeto.shuxi.model.QuotaInfo
import com.tormeto.shuxi.stubs.Host
import com.tormeto.shuxi.ui.renderMask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(ShuxiRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class CloudToolsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun phone() = ToolPicks.freshPhone()

    @Test fun watermarkRemovalOnPickedImageShowsAndSavesResult() {
        Phone.signedIn()
        MediaStoreStandIn.register()
        val photo = ToolPicks.photo("photo.png")
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use { s ->
            ToolPicks.openTool(rule, "AI 去水印")
            rule.onNodeWithText("上传图片").performClick()
            s.onActivity { ToolPicks.answer(it, photo) }
            ToolPicks.waitText(rule, "photo.png")
            rule.onNodeWithText("开始处理").performScrollTo().performClick()
            ToolPicks.waitText(rule, "处理完成，可以保存结果", 30_000)
            rule.onNodeWithContentDescription("处理结果").assertExists()

            rule.onNodeWithText("保存到本地").performScrollTo().performClick()
            Phone.runStartedServices()
            var saved: Bitmap? = null
            rule.waitUntil(15_000) {
                saved = MediaStoreStandIn.files()["Pictures/速析去水印/AI 去水印.png"]?.let { BitmapFactory.decodeFile(it.path) }
                saved != null
            }
            // The white mark in the bottom-right corner is gone; the rest of the photo is kept.
            assertEquals(320, saved!!.width)
            assertNotEquals(Color.WHITE, saved!!.getPixel(290, 220))
            assertEquals(Color.rgb(40, 120, 200), saved!!.getPixel(20, 20))
        }
    }

    @Test fun unreadablePickShowsAReadError() {
        Phone.signedIn()
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use { s ->
            ToolPicks.openTool(rule, "AI 去水印")
            rule.onNodeWithText("上传图片").performClick()
            // The provider can't open the picked document (it is gone).
            s.onActivity { ToolPicks.answer(it, File("target/picks/gone-${System.nanoTime()}.png").absoluteFile) }
            ToolPicks.waitText(rule, "文件没有读取成功")
            rule.onNodeWithText("上传图片").assertIsEnabled()
        }
    }

    @Test fun creditGateBlocksOnlyWhenNoCreditAndNoTrialIsLeft() {
        fun quota(credit: Int, trials: Int) = QuotaInfo(aiCreditBalance = credit, trials = listOf(AiToolTrial("image_bg_remove", "AI 去背景", 2, trials)))
        assertTrue(aiCreditBlocked(quota(0, 0), "image_bg_remove"))
        assertFalse(aiCreditBlocked(quota(0, 1), "image_bg_remove"))
        assertFalse(aiCreditBlocked(quota(3, 0), "image_bg_remove"))
        // Free tools (denoise, vocal split) have no credit code and never block.
        assertFalse(aiCreditBlocked(quota(0, 0), null))
        // The server's refusals that mean "buy credit", and one that doesn't.
        assertTrue(isAiCreditError("体验次数已用完，请购买工具额度"))
        assertTrue(isAiCreditError("次数不足或已到期，请前往账户续费"))
        assertFalse(isAiCreditError("该功能 尚未开通，请联系管理员开启"))
    }

    @Test fun serverRefusalForNoCreditOffersBuyThatOpensAccount() {
        val token = Phone.signedIn()
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            ToolPicks.openTool(rule, "AI 去背景")
            // Spent elsewhere after the app loaded its quota: the server refuses, the app reads its text.
            Host.backend.setAiCredit(token, 0, 0)
            rule.onNode(hasSetTextAction()).performTextInput("https://img.example.com/pics/cat.jpg")
            rule.onNodeWithText("开始处理").performClick()
            ToolPicks.waitText(rule, "试用次数已用完，请购买 AI 额度", 15_000)
            rule.onNodeWithText("购买 AI 额度").performScrollTo().performClick()
            ToolPicks.waitText(rule, "我的账户")
        }
    }

    @Test fun brushCancelledWhileRunningReleasesTheScreenAndRefundsTheTrial() {
        val token = Phone.signedIn()
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use { s ->
            ToolPicks.openTool(rule, "AI 去水印")
            rule.onNodeWithText("画笔精修").performClick()
            rule.onNodeWithText("上传图片").performClick()
            s.onActivity { ToolPicks.answer(it, ToolPicks.photo("brush.png")) }
            ToolPicks.waitFor(rule, hasContentDescription("已选图片"))
            rule.onNodeWithContentDescription("已选图片").performTouchInput {
                swipe(Offset(width * 0.2f, height * 0.3f), Offset(width * 0.6f, height * 0.3f), 300)
            }
            rule.onNodeWithText("开始处理").performScrollTo().performClick()
            ToolPicks.waitText(rule, "排队中", 15_000)
            rule.onNodeWithText("取消").performScrollTo().performClick()
            ToolPicks.waitText(rule, "已取消")
            rule.onNodeWithText("开始处理").assertExists()
            rule.waitUntil(10_000) { Host.backend.requests.any { it.matches(Regex("POST /api/open/image-brush-remove/\\w+/cancel")) } }
            rule.waitUntil(5_000) { Host.backend.accountOf(token)!!.trials.first { it.code == "image_brush" }.remaining == 2 }
        }
    }

    @Test fun brushMaskIsBlackWithWhiteDabsAtImageSize() {
        val png = renderMask(200, 100, listOf(BrushPoint(50f, 50f, 10f), BrushPoint(150f, 20f, 5f)))
        val mask = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(200, mask.width)
        assertEquals(100, mask.height)
        assertEquals(Color.WHITE, mask.getPixel(50, 50))
        assertEquals(Color.WHITE, mask.getPixel(57, 50))
        assertEquals(Color.WHITE, mask.getPixel(150, 20))
        assertEquals(Color.BLACK, mask.getPixel(50, 65))
        assertEquals(Color.BLACK, mask.getPixel(100, 50))
        assertEquals(Color.BLACK, mask.getPixel(0, 0))
    }
}

/**
 * The document picker's side of a pick, as Android hands it to the app: content:// URIs (with
 * display name and type) of files the test made, given back as the result of the picker activity
 * the app started.
 */
internal class ToolPicks : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(File(uri.path!!).name, File(uri.path!!).length())) }
    override fun getType(uri: Uri): String = when (File(uri.path!!).extension) {
        "png" -> "image/png"
        "jpg" -> "image/jpeg"
        "txt" -> "text/plain"
        else -> "application/octet-stream"
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        private const val AUTHORITY = "com.tormeto.shuxi.test.picks"
        private val dir get() = File("target/picks").absoluteFile.apply { mkdirs() }

        /** Registers the picker's content provider for this test's app. */
        fun freshPhone() {
            Robolectric.setupContentProvider(ToolPicks::class.java, AUTHORITY)
        }

        /** A 320x240 photo: blue, a yellow sun, a white mark in the bottom-right corner. */
        fun photo(name: String): File {
            val bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
            Canvas(bmp).apply {
                drawColor(Color.rgb(40, 120, 200))
                drawCircle(160f, 120f, 60f, Paint().apply { color = Color.YELLOW })
                drawRect(250f, 215f, 310f, 235f, Paint().apply { color = Color.WHITE })
            }
            return File(dir, name).also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        }

        fun file(name: String, bytes: ByteArray): File = File(dir, name).also { it.writeBytes(bytes) }

        /** Answers the picker the app just started with [file], as the user choosing it. */
        fun answer(activity: Activity, file: File) {
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://$AUTHORITY${file.absolutePath}")))
        }

        fun openTool(rule: ComposeTestRule, label: String) {
            waitText(rule, "智能工具")
            rule.onNodeWithText("智能工具").performClick()
            rule.onNode(hasScrollAction()).performScrollToNode(hasText(label))
            rule.onNodeWithText(label).performClick()
        }

        fun waitText(rule: ComposeTestRule, text: String, ms: Long = 10_000) = waitFor(rule, hasText(text, substring = true), ms)

        fun waitFor(rule: ComposeTestRule, m: androidx.compose.ui.test.SemanticsMatcher, ms: Long = 10_000) =
            rule.waitUntil(ms) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    }
}
