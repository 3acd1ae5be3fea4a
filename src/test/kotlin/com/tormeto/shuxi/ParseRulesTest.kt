/*
 * Plain JUnit tests, with no Android runner, on pure functions from logic: pulling share links out
 * of pasted text, choosing sync or async parsing, and judging whether a downloaded body's first
 * bytes and size look like playable media.
 */
package com.tormeto.shuxi

import com.tormeto.shuxi.logic.extractShareUrls
import com.tormeto.shuxi.logic.isPlayableHeader
import com.tormeto.shuxi.logic.shouldAsync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules parsing and saving rest on: links out of pasted text, sync or async, a body that is media. */
class ParseRulesTest {
    @Test fun linksComeOutOfPastedText() {
        // The repeated a1 link is kept once. The URL stops before the full-width comma after it.
        // The third link, with its token query, is left out.
        val e = extractShareUrls("复制打开 https://v.douyin.com/a1/，再看 https://v.douyin.com/a1/ 和 https://xhslink.com/b2。令牌 https://op.example/k?t=sxopen_abc")
        assertEquals(listOf("https://v.douyin.com/a1/", "https://xhslink.com/b2"), e.urls)
        assertFalse(e.truncated)
        // Eleven links: the first 10 are kept and truncated is set. Whitespace alone gives an
        // empty list.
        val eleven = extractShareUrls((1..11).joinToString("\n") { "https://v.douyin.com/v$it" })
        assertEquals(10, eleven.urls.size)
        assertTrue(eleven.truncated)
        assertEquals(emptyList<String>(), extractShareUrls(" \n ").urls)
    }

    @Test fun foreignHostsAndCommentModesRunAsync() {
        // m.youtube.com runs async and notyoutube.com does not, so the host is matched, not a
        // substring. For Douyin, "comments" and "all" go async while "more" does not.
        assertTrue(shouldAsync("https://m.youtube.com/watch?v=1", null))
        assertFalse(shouldAsync("https://notyoutube.com/watch?v=1", null))
        assertTrue(shouldAsync("https://v.douyin.com/a1/", "comments"))
        assertTrue(shouldAsync("https://v.douyin.com/a1/", "all"))
        assertFalse(shouldAsync("https://v.douyin.com/a1/", "more"))
    }

    @Test fun playableHeaderRefusesPlaylistsAndTinyBodies() {
        // The bytes form an MP4 ftyp box header. It is accepted at 100,000 bytes and refused at
        // 512. HLS playlist text is refused. An unrecognised three-byte header passes at 70,000
        // but not at 60,000.
        val mp4 = byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray()
        assertTrue(isPlayableHeader(mp4, 100_000))
        assertFalse(isPlayableHeader(mp4, 512))
        assertFalse(isPlayableHeader("#EXTM3U\n#EXT-X-VERSION:3".toByteArray(), 200_000))
        assertTrue(isPlayableHeader(byteArrayOf(0x12, 0x34, 0x56), 70_000))
        assertFalse(isPlayableHeader(byteArrayOf(0x12, 0x34, 0x56), 60_000))
    }
}
