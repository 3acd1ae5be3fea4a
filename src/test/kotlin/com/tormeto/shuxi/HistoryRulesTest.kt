package com.tormeto.shuxi

import com.tormeto.shuxi.logic.collectItems
import com.tormeto.shuxi.logic.recordHasMedia
import com.tormeto.shuxi.logic.recordToParseResult
import com.tormeto.shuxi.model.ParseRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** How a history record becomes a result again (reopen) or only a link (re-extract). */
class HistoryRulesTest {
    @Test fun recordsRebuildTheirResult() {
        // A gallery without its list falls back to the stored no-watermark link.
        val gallery = ParseRecord(1, url = "https://www.xiaohongshu.com/explore/a", noWaterMarkUrl = "https://m.example/a.png", contentType = "images")
        assertEquals(listOf("image" to "https://m.example/a.png"), collectItems(recordToParseResult(gallery)).map { it.kind to it.url })
        // A mixed post without images shows its cover beside the videos.
        val mixed = ParseRecord(2, imageUrl = "https://m.example/c.png", contentType = "mixed", galleryVideos = listOf("https://m.example/v.mp4"))
        assertEquals(listOf("image", "video"), collectItems(recordToParseResult(mixed)).map { it.kind })
        // Audio takes its media link first, a video its no-watermark link first.
        assertEquals("https://m.example/s.mp3", recordToParseResult(ParseRecord(3, contentType = "audio", mediaUrl = "https://m.example/s.mp3", noWaterMarkUrl = "https://m.example/x")).url)
        assertEquals("https://m.example/x", recordToParseResult(ParseRecord(4, contentType = "", mediaUrl = "https://m.example/s.mp4", noWaterMarkUrl = "https://m.example/x")).url)
        // A record with nothing stored has no media: opening it re-extracts its link instead.
        assertFalse(recordHasMedia(ParseRecord(5, url = "https://v.douyin.com/x", contentType = "video")))
    }
}
