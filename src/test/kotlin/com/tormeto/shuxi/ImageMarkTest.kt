/*
 * Robolectric tests for the image watermark tool. The first test drives the tool's screen from
 * start to finish: it picks a non-image, a photo and a logo, enters a bad colour and then a valid
 * one, and finally checks the pixels of the saved PNG. The second test calls paintMark directly on
 * a tall bitmap. The third pins down the colour and opacity helpers. The screen test needs
 * Phone.signedIn and MediaStoreStandIn.register before the activity launches, because the saved
 * file is read back afterwards through MediaStoreStandIn.files(). jpeg, png and encode build the
 * solid-colour image bytes handed to the pickers.
 */
package com.tormeto.shuxi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ActivityScenario
import com.tormeto.shuxi.device.MediaStoreStandIn
import com.tormeto.shuxi.logic.markAlpha
import com.tormeto.shuxi.logic.parseMarkColor
import com.tormeto.shuxi.ui.paintMark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * NATIVE graphics mode makes Bitmap and Canvas draw real pixels, which the assertions then read.
 * The fixed 400x800dp xhdpi qualifiers keep layout and scrolling the same on every run.
 */
@RunWith(ShuxiRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class ImageMarkTest {
    /**
     * Empty compose rule: each test launches MainActivity itself through ActivityScenario, and the
     * rule only finds nodes in whatever is composed.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun phone() = ToolPicks.freshPhone()

    @Test fun textAndImageMarkOnPickedPhotoSavedToDownloads() {
        Phone.signedIn()
        MediaStoreStandIn.register()
        // Mid grey has equal red and green channels. So the checks below, where red beats green or
        // green beats red by more than 60, can only pass where a mark was painted.
        val grey = Color.rgb(128, 128, 128)
        val photo = ToolPicks.file("grey.jpg", jpeg(640, 480, grey))
        val logo = ToolPicks.file("logo.png", png(64, 64, Color.GREEN))
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use { s ->
            ToolPicks.openTool(rule, "图片加水印")
            rule.onNodeWithText("选择图片").performClick()
            // The first pick is a text file, so the tool must show its format message before any
            // valid pick is made.
            s.onActivity { ToolPicks.answer(it, ToolPicks.file("notes.txt", "not an image".toByteArray())) }
            ToolPicks.waitText(rule, "请选择 JPG、JPEG、PNG 或 WEBP")
            rule.onNodeWithText("选择图片").performClick()
            s.onActivity { ToolPicks.answer(it, photo) }
            ToolPicks.waitText(rule, "grey.jpg")
            rule.onNodeWithText("选择水印图").performClick()
            s.onActivity { ToolPicks.answer(it, logo) }
            ToolPicks.waitText(rule, "logo.png")

            // The set-text nodes come in composition order: the mark text first, then the colour.
            // "#12zz45" is not hex, so saving must stop at the colour hint and write nothing.
            val fields = rule.onAllNodes(hasSetTextAction())
            fields[0].performTextInput("SHUXI")
            fields[1].performTextReplacement("#12zz45")
            rule.onNodeWithText("保存图片").performScrollTo().performClick()
            ToolPicks.waitText(rule, "颜色写成 #ffffff 这样")

            // The "红" swatch replaces the bad colour. The only node with a progress action is then
            // set to 90, the same value the direct paintMark test uses.
            rule.onNodeWithText("红").performScrollTo().performClick()
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(90f) }
            ToolPicks.waitFor(rule, hasContentDescription("加水印预览"))
            rule.onNodeWithText("保存图片").performScrollTo().performClick()
            // The longer 15 s wait covers encoding and writing the file; the path in the message
            // is the key looked up in files() below.
            ToolPicks.waitText(rule, "已保存到 下载/速析去水印/watermark.png", 15_000)
        }
        val saved = BitmapFactory.decodeFile(MediaStoreStandIn.files().getValue("Download/速析去水印/watermark.png").path)
        assertEquals(640, saved.width)
        // The red text mark is tiled over the grey photo; the green logo sits in the bottom-right corner.
        val pixels = IntArray(640 * 480).also { saved.getPixels(it, 0, 640, 0, 0, 640, 480) }
        // Grey gives a red-minus-green difference of 0, so more than 2,000 pixels with red above
        // green+60 means the text was tiled across the photo.
        assertTrue(pixels.count { Color.red(it) > Color.green(it) + 60 } > 2_000)
        // The point is (559, 399), which is 81 px in from each edge of the bottom-right corner.
        // Green must exceed red by more than 60 there, which neither grey nor red text can give.
        val corner = saved.getPixel(640 - 24 - 57, 480 - 24 - 57)
        assertTrue(Color.green(corner) > Color.red(corner) + 60)
    }

    /**
     * No UI here: a 200x1000 white bitmap, black "SHUXI", no image mark and the value 90.
     */
    @Test fun textMarkReachesEveryCornerOfATallScreenshot() {
        val tall = Bitmap.createBitmap(200, 1000, Bitmap.Config.ARGB_8888).also { Canvas(it).drawColor(Color.WHITE) }
        val marked = paintMark(tall, null, "SHUXI", Color.BLACK, 90)
        // Boxes at x 0 and 140, y 0 and 940, are 60 px wide, so 140+60=200 and 940+60=1000 touch
        // the far edges. White has red 255, so any pixel with red below 128 means text reached
        // that corner, top and bottom alike.
        for ((x, y) in listOf(0 to 0, 140 to 0, 0 to 940, 140 to 940)) {
            val box = IntArray(60 * 60).also { marked.getPixels(it, 0, 60, x, y, 60, 60) }
            assertTrue("corner at $x,$y", box.any { Color.red(it) < 128 })
        }
    }

    /**
     * Six hex digits are accepted with or without '#' and surrounding spaces, and come back fully
     * opaque. Three-digit shorthand, non-hex letters and a leading sign all give null.
     */
    @Test fun markColourAndOpacityRules() {
        assertEquals(0xFFFF0000.toInt(), parseMarkColor("#ff0000"))
        assertEquals(0xFF0000FF.toInt(), parseMarkColor(" 0000FF "))
        assertNull(parseMarkColor("#fff"))
        assertNull(parseMarkColor("#12zz45"))
        assertNull(parseMarkColor("#-12345"))
        assertNull(parseMarkColor("#+12345"))
        // The percentage becomes a fraction (40 → 0.4), held at 0.05 for 0 and at 1 for 150.
        assertEquals(0.05f, markAlpha(0))
        assertEquals(0.4f, markAlpha(40))
        assertEquals(1f, markAlpha(150))
    }

    private fun jpeg(w: Int, h: Int, color: Int) = encode(w, h, color, Bitmap.CompressFormat.JPEG)
    private fun png(w: Int, h: Int, color: Int) = encode(w, h, color, Bitmap.CompressFormat.PNG)
    /**
     * Fills a w×h bitmap with one colour and compresses it at quality 95. For JPEG the grey may
     * drift slightly, but its channels stay close.
     */
    private fun encode(w: Int, h: Int, color: Int, format: Bitmap.CompressFormat): ByteArray {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { Canvas(it).drawColor(color) }
        return java.io.ByteArrayOutputStream().also { bmp.compress(format, 95, it) }.toByteArray()
    }
}
