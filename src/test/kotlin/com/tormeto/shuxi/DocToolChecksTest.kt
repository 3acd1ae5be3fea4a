/*
 * Checks the plain document-tool logic on the JVM with no runner: the tool catalog and its groups,
 * the selection, watermark, page and wenku link checks, and the names given to results. Each check
 * returns a Chinese message, or null when the input passes, so the expected strings pin the exact
 * wording. The cases sit on the limits: one file against two, 10 files against 11, a total of
 * exactly DOC_LIMIT_BYTES against one byte more, 75 characters against 76.
 */
package com.tormeto.shuxi

import com.tormeto.shuxi.logic.DOC_LIMIT_BYTES
import com.tormeto.shuxi.logic.docGroups
import com.tormeto.shuxi.logic.docTool
import com.tormeto.shuxi.logic.docTools
import com.tormeto.shuxi.logic.fallbackName
import com.tormeto.shuxi.logic.pagesError
import com.tormeto.shuxi.logic.sanitizeFilename
import com.tormeto.shuxi.logic.selectionError
import com.tormeto.shuxi.logic.watermarkError
import com.tormeto.shuxi.logic.wenkuUrlError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The document tools' checks and file names (plain logic, no phone needed). */
class DocToolChecksTest {
    /**
     * docTool returns null for an unknown id; the !! makes a mistyped id fail at once.
     */
    private fun tool(id: String) = docTool(id)!!

    @Test fun eachToolSitsInOneGroupAndItsFilesAreChecked() {
        // Equal sorted lists mean every catalog tool sits in a group and the groups hold nothing
        // else; with the uniqueness check below, each tool appears exactly once.
        assertEquals(docTools.map { it.id }.sorted(), docGroups().flatMap { (_, tools) -> tools.map { it.id } }.sorted())
        assertEquals(docTools.size, docTools.map { it.id }.toSet().size)

        val merge = tool("pdf-merge")
        assertEquals("请选择至少两份 PDF", selectionError(merge, listOf("a.pdf"), listOf(10)))
        assertEquals("一次最多合并 10 份 PDF", selectionError(merge, List(11) { "$it.pdf" }, List(11) { 10L }))
        assertEquals("请选择 PDF 文件", selectionError(merge, listOf("a.pdf", "b.docx"), listOf(10, 10)))
        // The extension check ignores case, so "DOCX" passes.
        assertNull(selectionError(tool("word"), listOf("报告.DOCX"), listOf(10)))
        assertEquals("文件是空的", selectionError(tool("word"), listOf("a.doc"), listOf(0)))
        // Two halves add up to exactly DOC_LIMIT_BYTES, which is allowed; one more byte in the
        // total is rejected below.
        assertNull(selectionError(merge, listOf("a.pdf", "b.pdf"), listOf(DOC_LIMIT_BYTES / 2, DOC_LIMIT_BYTES / 2)))
        assertEquals("单个文件不能超过 20 MB", selectionError(tool("pdf"), listOf("a.pdf"), listOf(DOC_LIMIT_BYTES + 1)))
        assertEquals("文件合计不能超过 20 MB", selectionError(merge, listOf("a.pdf", "b.pdf"), listOf(DOC_LIMIT_BYTES / 2, DOC_LIMIT_BYTES / 2 + 1)))
    }

    @Test fun optionsAreCheckedBeforeSending() {
        assertEquals("请填写水印文字", watermarkError("text", "  ", ""))
        assertNull(watermarkError("text", "机".repeat(75), ""))
        assertEquals("水印文字最多 75 个字，并且不能换行", watermarkError("text", "机".repeat(76), ""))
        assertEquals("水印文字最多 75 个字，并且不能换行", watermarkError("text", "内部\n资料", ""))
        // In image mode the text is ignored and only the image name is checked, with its extension
        // matched regardless of case.
        assertEquals("请上传水印图片", watermarkError("image", "ignored", ""))
        assertNull(watermarkError("image", "", "logo.PNG"))
        assertEquals("水印图片请用 PNG、JPG 或 JPEG", watermarkError("image", "", "logo.gif"))

        assertEquals("请填写页码，例如 1-3,5", pagesError(tool("pdf-split"), " "))
        assertNull(pagesError(tool("pdf-merge"), ""))

        // Spaces around the link, a trailing slash, a query and a fragment are all accepted.
        assertNull(wenkuUrlError(" https://wenku.baidu.com/view/0123456789abcdef.html/?fr=search#page2 "))
        assertEquals("请粘贴文档链接", wenkuUrlError(" "))
        val wrong = "请粘贴 https://wenku.baidu.com/view/ 开头的文档链接"
        // Plain http, a host that only begins with the right name, and a short document id are all
        // rejected with the same message.
        assertEquals(wrong, wenkuUrlError("http://wenku.baidu.com/view/0123456789abcdef"))
        assertEquals(wrong, wenkuUrlError("https://wenku.baidu.com.evil.example/view/0123456789abcdef"))
        assertEquals(wrong, wenkuUrlError("https://wenku.baidu.com/view/0123456789"))
    }

    @Test fun resultsGetSafeNamesWithTheOutputsExtension() {
        // Characters such as ':' and '?' become underscores and the extension becomes the tool's
        // output type.
        assertEquals("a_b_.docx", fallbackName(tool("pdf"), "a:b?.pdf", "", ""))
        assertEquals("季度报告.xlsx", fallbackName(tool("pdf-to-excel"), "季度报告.pdf", "", ""))
        assertEquals("deck.pptx", fallbackName(tool("pdf-to-ppt"), "deck.pdf", "", ""))
        // pdf-split gives a zip when the fourth argument is "1" and a pdf when it is empty.
        assertEquals("plan.zip", fallbackName(tool("pdf-split"), "plan.pdf", "", "1"))
        assertEquals("plan.pdf", fallbackName(tool("pdf-split"), "plan.pdf", "", ""))
        // Compression keeps the input's type, with the extension lowercased.
        assertEquals("sheet.xlsx", fallbackName(tool("document-compress"), "sheet.XLSX", "", ""))
        // image-to-text takes its extension from the third argument.
        assertEquals("scan.txt", fallbackName(tool("image-to-text"), "scan.png", "txt", ""))
        assertEquals("scan.docx", fallbackName(tool("image-to-text"), "scan.png", "docx", ""))
        // A name that is only an extension falls back to "document" plus the output extension.
        assertEquals("document.pdf", fallbackName(tool("word"), ".docx", "", ""))

        // Reserved device names get a leading underscore whatever their case, but only when the
        // whole stem matches: "CONSOLE" is left alone.
        assertEquals("_CON.txt", sanitizeFilename("CON.txt"))
        assertEquals("_lpt9", sanitizeFilename("lpt9"))
        assertEquals("CONSOLE.txt", sanitizeFilename("CONSOLE.txt"))
        // Slashes and control characters become underscores, and a blank name becomes "document".
        assertEquals("a_b_c.pdf", sanitizeFilename("a/b\u0001c.pdf"))
        assertEquals("document", sanitizeFilename("  "))
        // Longer names are cut to 180 characters.
        assertEquals(180, sanitizeFilename("x".repeat(300)).length)
    }
}
