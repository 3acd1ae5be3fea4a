/*
 * Compose screens for document conversion: a grouped list of tools, a form for the chosen tool,
 * and a history of past conversions with a preview dialog. Every screen reads the
 * `ConvertViewModel` `ui` state and sends user actions back to model methods. Picking a tool calls
 * `model.open(id)`, and `ConvertDetail` then resolves the tool again from `state.page`. History
 * loads its first page when it appears and adds pages on request. The preview dialog, page and
 * audio state live only in local remembered values keyed by the record id.
 */
package com.tormeto.shuxi.ui

import android.graphics.BitmapFactory
import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.tormeto.shuxi.data.ApiException
import com.tormeto.shuxi.logic.DocTool
import com.tormeto.shuxi.logic.docGroups
import com.tormeto.shuxi.logic.docMime
import com.tormeto.shuxi.logic.docTool
import com.tormeto.shuxi.model.ConversionRecord
import com.tormeto.shuxi.model.DocPreview
import java.io.File

/**
 * Top item of the tool list; passes `cloud = false` so the documents button of `SectionSwitch` is
 * the one marked primary.
 */
@Composable
private fun ConvertListHeader(model: ConvertViewModel) {
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SectionSwitch(cloud = false, onCloud = model::showCloud, onDocs = model::showDocs)
        Text("文档转换", color = Desk.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text("选工具转换", color = Desk.muted, fontSize = 14.sp)
        Spacer(Modifier.height(14.dp))
    }
}

/**
 * Takes the whole list plus an index because `LazyColumn`'s `items(count)` supplies indices; a
 * click opens the tool through its id.
 */
@Composable
private fun DocToolItem(
    items: List<DocTool>,
    model: ConvertViewModel,
    index: Int,
) {
    ToolCard(
        title = items[index].title,
        hint = items[index].hint,
        onClick = { model.open(items[index].id) },
    )
}

@Composable
private fun GroupHeader(name: String) {
    Text(
        text = name,
        color = Desk.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.5.sp,
        modifier = Modifier
            .padding(top = 18.dp, start = 18.dp, bottom = 6.dp)
            .fillMaxWidth(),
    )
}

/**
 * Two equal-width buttons (each has weight 1f); exactly one is marked primary, since one gets
 * `cloud` and the other `!cloud`.
 */
@Composable
fun SectionSwitch(cloud: Boolean, onCloud: () -> Unit, onDocs: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        DeskGhost(
            text = "智能工具",
            onClick = onCloud,
            modifier = Modifier.weight(1f),
            primary = cloud,
        )
        DeskGhost(
            text = "文档转换",
            onClick = onDocs,
            modifier = Modifier.weight(1f),
            primary = !cloud,
        )
    }
}

@Composable
fun ConvertList(model: ConvertViewModel) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { ConvertListHeader(model) }
        // Each group adds one header item and then one item per tool, keyed by tool id, so ids
        // must be unique across all groups; `LazyColumn` rejects duplicate keys.
        docGroups().forEach { (name, groupItems) ->
            item { GroupHeader(name) }
            items(groupItems.size, key = { i -> groupItems[i].id }) { index ->
                DocToolItem(groupItems, model, index)
            }
        }
    }
}

@Composable
fun ConvertDetail(model: ConvertViewModel) {
    val state by model.ui
    // If `state.page` resolves to no tool, the composable returns here and draws nothing, before
    // any picker launcher is registered.
    val tool = docTool(state.page) ?: return
    // `OpenDocument` yields null when the user cancels; a cancel is ignored, and a chosen `Uri` is
    // wrapped in a one-element list for `addFiles`.
    val openSingle = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let { model.addFiles(listOf(it)) } }
    // A cancelled multi-pick yields an empty list, which is skipped.
    val openMulti = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> if (uris.isNotEmpty()) model.addFiles(uris) }
    // A separate launcher for the watermark image, so its result goes to `setMark` and never joins
    // the file list.
    val openMark = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let { model.setMark(it) } }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        DeskGhost("返回", model::back, enabled = !state.loading)
        Text(tool.title, color = Desk.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(tool.hint, color = Desk.muted, fontSize = 14.sp)
        // The `wenku` tool takes a link and a format choice of `word` or `original` instead of
        // picked files.
        if (tool.id == "wenku") {
            DeskField(
                value = state.wenkuUrl,
                onValueChange = model::setUrl,
                placeholder = "https://wenku.baidu.com/view/...",
                label = "文档链接"
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                DeskGhost(
                    text = "转 WORD",
                    onClick = { model.setFormat("word") },
                    primary = state.wenkuFormat == "word"
                )
                DeskGhost(
                    text = "原文件",
                    onClick = { model.setFormat("original") },
                    primary = state.wenkuFormat == "original"
                )
            }
        } else {
            if (state.files.isNotEmpty()) {
                state.files.forEach { Text(it.name, color = Desk.text, fontSize = 14.sp) }
                DeskGhost("清除已选", model::clearFiles, enabled = !state.loading)
            }
            // Uses the multi-picker only when `maxFiles` is above 1, so a tool with `maxFiles` of
            // 1 opens the single picker; both pickers filter by `pickerMimes`.
            DeskButton(
                text = tool.pick,
                onClick = {
                    val mimes = pickerMimes(tool)
                    if (tool.maxFiles > 1) openMulti.launch(mimes) else openSingle.launch(mimes)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
            )
        }
        // `tool.extra` selects at most one option block, since each block compares it with a
        // different string.
        if (tool.extra == "pages") {
            // The page text goes to the model as typed; the placeholder shows the accepted shapes,
            // with comma-separated ranges or semicolon-separated groups.
            DeskField(
                value = state.pages,
                onValueChange = model::setPages,
                placeholder = "1-3,5 或 1-3;7-9",
                label = "页码"
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // `setSeparate(false)` makes one combined PDF and `true` saves each group apart;
                // the current choice is marked primary.
                DeskGhost("合成一份 PDF", { model.setSeparate(false) }, primary = !state.separate)
                DeskGhost("分组分别保存", { model.setSeparate(true) }, primary = state.separate)
            }
        }
        if (tool.extra == "ratio") {
            Text("压缩程度", color = Desk.muted, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Ratio values are the strings `high`, `mid` and `low`; whichever equals
                // `state.ratio` is marked primary.
                DeskGhost("强力", { model.setRatio("high") }, primary = state.ratio == "high")
                DeskGhost("适中", { model.setRatio("mid") }, primary = state.ratio == "mid")
                DeskGhost("轻量", { model.setRatio("low") }, primary = state.ratio == "low")
            }
        }
        if (tool.extra == "text") {
            Text("保存成", color = Desk.muted, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Output is `docx` or `txt`.
                DeskGhost("Word", { model.setOutput("docx") }, primary = state.textOutput == "docx")
                DeskGhost("文字", { model.setOutput("txt") }, primary = state.textOutput == "txt")
            }
        }
        if (tool.extra == "watermark") {
            Text("水印设置", color = Desk.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                DeskGhost("图片水印", { model.setWmMode("image") }, primary = state.wmMode == "image")
                DeskGhost("文字水印", { model.setWmMode("text") }, primary = state.wmMode == "text")
            }
            // Image mode shows the picked mark and the upload controls; any other mode shows a
            // text field.
            if (state.wmMode == "image") {
                state.mark?.let { Text(it.name, color = Desk.text, fontSize = 14.sp) }
                // The label becomes "更换" once a mark exists; the picker only offers PNG and JPEG.
                DeskButton(
                    text = if (state.mark == null) "上传" else "更换",
                    onClick = { openMark.launch(arrayOf("image/png", "image/jpeg")) },
                    enabled = !state.loading,
                )
                if (state.mark != null) {
                    DeskGhost("清除水印图片", model::clearMark, enabled = !state.loading)
                }
            } else {
                DeskField(
                    value = state.wmText,
                    onValueChange = model::setWmText,
                    placeholder = "请输入水印文字",
                    label = "水印文字"
                )
            }
            Text("透明度 ${state.alpha}%", color = Desk.muted, fontSize = 13.sp)
            // The slider works in floats over 0 to 100, and `toInt()` truncates, so 42.9 becomes
            // an alpha of 42.
            Slider(
                value = state.alpha.toFloat(),
                onValueChange = { model.setAlpha(it.toInt()) },
                valueRange = 0f..100f,
                enabled = !state.loading,
            )
        }
        // While loading, a non-blank `info` replaces the submit label, so progress text appears on
        // the disabled button.
        val label = when {
            state.loading && state.info.isNotBlank() -> state.info
            else                                     -> tool.submit
        }
        DeskButton(label, model::submit, Modifier.fillMaxWidth(), enabled = !state.loading)
        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Desk.primary)
        // `info` appears as a success line only after loading ends; during loading it is shown on
        // the button instead.
        if (state.info.isNotBlank() && !state.loading) {
            Text(state.info, color = Desk.ok, fontSize = 14.sp)
        }
        // Offers to open the saved result only when a `savedUri` exists and no job is running.
        if (state.savedUri.isNotBlank() && !state.loading) {
            DeskGhost("打开文件", model::openSaved)
        }
        // Errors show whether or not a job is loading.
        if (state.error.isNotBlank()) Text(state.error, color = Desk.danger, fontSize = 14.sp)
    }
}

@Composable
private fun HistoryHeader(model: ConvertViewModel, state: ConvertUi) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("转换记录", color = Desk.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // `reset = true` reloads from the first page; disabled while history is loading so
        // refreshes do not overlap.
        DeskGhost("刷新", { model.loadHistory(reset = true) }, enabled = !state.historyLoading)
    }
}

/**
 * `saving` is true only for the row whose id equals `state.savingId`, so only that row's download
 * button is locked.
 */
@Composable
private fun HistoryItem(
    rows: List<ConversionRecord>,
    model: ConvertViewModel,
    state: ConvertUi,
    onPreview: (ConversionRecord) -> Unit,
    index: Int,
) {
    val row = rows[index]
    ConvertHistoryRow(
        row = row,
        saving = state.savingId == row.id,
        onSave = { model.saveRecord(row) },
        onPreview = { onPreview(row) },
        loadCover = model::coverBytes,
    )
}

@Composable
private fun HistoryLoadMore(model: ConvertViewModel, state: ConvertUi) {
    // Requests the next page with `reset = false`; disabled while a load is running.
    DeskGhost("加载更多", { model.loadHistory(reset = false) }, enabled = !state.historyLoading)
}

@Composable
fun ConvertHistory(model: ConvertViewModel, modifier: Modifier = Modifier) {
    val state by model.ui
    // The previewed record is local to this screen; null means the dialog is closed.
    var preview by remember { mutableStateOf<ConversionRecord?>(null) }
    // Keyed on `Unit`, so it runs once each time the history screen enters composition, always
    // starting from the first page.
    LaunchedEffect(Unit) { model.loadHistory(reset = true) }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { HistoryHeader(model, state) }
        // Save notices and load or save errors show under the header.
        if (state.historyInfo.isNotBlank()) item { Text(state.historyInfo, color = Desk.ok, fontSize = 14.sp) }
        if (state.historyError.isNotBlank()) item { Text(state.historyError, color = Desk.danger, fontSize = 14.sp) }
        val rows = state.historyRows
        items(rows.size, key = { i -> rows[i].id }) { index ->
            HistoryItem(rows, model, state, { preview = it }, index)
        }
        // The load-more item shows only while pages remain, e.g. page 2 of 3 shows it and page 3
        // of 3 hides it.
        if (state.historyPage < state.historyLast) {
            item { HistoryLoadMore(model, state) }
        }
    }
    // The dialog sits outside the list and shows while `preview` is set; closing it clears
    // `preview`.
    preview?.let {
        ResultPreviewDialog(
            record = it,
            onClose = { preview = null },
            loadPage = model::previewPage,
            loadAudio = model::previewAudio,
        )
    }
}

@Composable
private fun ConvertHistoryRow(
    row: ConversionRecord,
    saving: Boolean,
    onSave: () -> Unit,
    onPreview: () -> Unit,
    loadCover: suspend (Long) -> ByteArray?,
) {
    PageCard {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Covers appear only for records with `hasCover`; `takeIf` passes a null click handler
            // when the record has no preview, so the cover is then not clickable.
            if (row.hasCover) {
                ConversionCover(
                    recordId = row.id,
                    loadCover = loadCover,
                    onClick = onPreview.takeIf { row.preview.isNotBlank() },
                )
            }
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.weight(1f),
            ) {
                // Falls back from title to tool name to a fixed placeholder when both are blank.
                Text(row.title.ifBlank { row.toolName.ifBlank { "未命名文件" } }, color = Desk.text, fontWeight = FontWeight.SemiBold)
                // Blank parts are dropped before joining, so an empty tool name gives "createdAt ·
                // 成功" with no doubled separator; any status other than `success` reads as failure.
                Text(
                    listOf(row.toolName, row.createdAt, if (row.status == "success") "成功" else "失败")
                        .filter { it.isNotBlank() }
                        .joinToString(" · "),
                    color = Desk.muted,
                    fontSize = 14.sp,
                )
                // Error text is shown only for failed rows that carry a message.
                if (row.status != "success" && row.errorMessage.isNotBlank()) {
                    Text(row.errorMessage, color = Desk.danger, fontSize = 14.sp)
                }
                // The action row appears only when there is a preview, a download, or both.
                if (row.preview.isNotBlank() || row.downloadable) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        if (row.preview.isNotBlank()) {
                            // Audio records get a play label and others a preview label; both open
                            // the same preview dialog.
                            DeskGhost(if (row.preview == "audio") "播放" else "预览", onPreview)
                        }
                        if (row.downloadable) {
                            DeskGhost(
                                text = if (saving) "保存中…" else "下载",
                                onClick = onSave,
                                enabled = !saving,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Loads and draws a small thumbnail for one record, fetched through `loadCover`.
 */
@Composable
private fun ConversionCover(
    recordId: Long,
    loadCover: suspend (Long) -> ByteArray?,
    onClick: (() -> Unit)?,
) {
    // Remembered per `recordId`, so a row reused for another record starts empty instead of
    // showing the old cover.
    var bitmap by remember(recordId) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(recordId) {
        // A null result leaves the blank placeholder; `decodeByteArray` returns null for bytes it
        // cannot decode, which also keeps the bitmap null.
        val bytes = loadCover(recordId) ?: return@LaunchedEffect
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }
    // A fixed 44×58 dp rounded box whose soft background shows until the image arrives; click
    // handling is added only when a handler exists.
    Box(
        modifier = Modifier
            .size(44.dp, 58.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Desk.soft)
            .then(
                if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        bitmap?.let {
            Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

@Composable
private fun ResultPreviewDialog(
    record: ConversionRecord,
    onClose: () -> Unit,
    loadPage: suspend (Long, Int) -> DocPreview,
    loadAudio: suspend (ConversionRecord) -> File,
) {
    // `usePlatformDefaultWidth = false` lets the surface span the screen width, less its 16 dp
    // padding.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            color = Color.White,
            shape = RoundedCornerShape(12.dp),
        ) {
            ResultPreviewContent(
                record = record,
                loadAudio = loadAudio,
                loadPage = loadPage,
                onClose = onClose,
            )
        }
    }
}

@Composable
private fun ResultPreviewContent(
    record: ConversionRecord,
    loadAudio: suspend (ConversionRecord) -> File,
    loadPage: suspend (Long, Int) -> DocPreview,
    onClose: () -> Unit,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(record.title.ifBlank { record.toolName }, color = Desk.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // Only `preview == "audio"` picks the audio player; every other non-blank value is treated
        // as pages.
        if (record.preview == "audio") {
            AudioPreview(record, loadAudio)
        } else {
            PagePreview(record, loadPage)
        }
        DeskGhost("关闭", onClose)
    }
}

@Composable
internal fun PagePreview(
    record: ConversionRecord,
    loadPage: suspend (Long, Int) -> DocPreview,
) {
    // Pages are 1-based; `pages` stays 1 until the first load reports the total, and all this
    // state resets when the record id changes.
    var page by remember(record.id) { mutableIntStateOf(1) }
    var pages by remember(record.id) { mutableIntStateOf(1) }
    var bitmap by remember(record.id) { mutableStateOf<ImageBitmap?>(null) }
    var error by remember(record.id) { mutableStateOf("") }
    var loading by remember(record.id) { mutableStateOf(true) }
    // Re-runs whenever `page` changes; a change of key cancels the load still running for the
    // previous page.
    LaunchedEffect(record.id, page) {
        loading = true
        error = ""
        try {
            val preview = loadPage(record.id, page)
            pages = preview.pages
            // A page whose bytes cannot be decoded leaves `bitmap` null and shows an error instead
            // of an empty image.
            bitmap = BitmapFactory.decodeByteArray(preview.bytes, 0, preview.bytes.size)?.asImageBitmap()
            if (bitmap == null) error = "这一页没有画出来"
        } catch (exception: ApiException) {
            bitmap = null
            error = exception.message ?: "这一页没有打开"
        }
        loading = false
    }
    when {
        // Checked in order: loading text first, then the error, then the image; if none apply,
        // nothing is drawn.
        loading -> Text("正在打开这一页…", color = Desk.muted, fontSize = 14.sp)
        error.isNotBlank() -> Text(error, color = Desk.danger, fontSize = 14.sp)
        bitmap != null -> Image(
            bitmap!!,
            null,
            Modifier
                .fillMaxWidth()
                .heightIn(max = 480.dp),
            contentScale = ContentScale.Fit,
        )
    }
    // The pager shows only for multi-page results; e.g. with 3 pages, page 1 shows "1 / 3" and
    // disables the previous button. The checks inside the handlers also keep `page` within
    // 1..pages.
    if (pages > 1) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            DeskGhost("上一页", { if (page > 1) page -= 1 }, enabled = !loading && page > 1)
            Text("$page / $pages", color = Desk.muted, fontSize = 14.sp)
            DeskGhost("下一页", { if (page < pages) page += 1 }, enabled = !loading && page < pages)
        }
    }
}

@Composable
internal fun AudioPreview(
    record: ConversionRecord,
    loadAudio: suspend (ConversionRecord) -> File,
) {
    // All player state is keyed by the record id, so another record starts with a fresh, empty
    // player.
    var player by remember(record.id) { mutableStateOf<MediaPlayer?>(null) }
    var file by remember(record.id) { mutableStateOf<File?>(null) }
    var playing by remember(record.id) { mutableStateOf(false) }
    var error by remember(record.id) { mutableStateOf("") }
    // Fetches the audio file, prepares the player synchronously from its path, then starts
    // playback at once.
    LaunchedEffect(record.id) {
        try {
            val audio = loadAudio(record)
            // The file is stored before preparing, so it is deleted on dispose even when preparing
            // fails.
            file = audio
            player = MediaPlayer().apply {
                // A file that fails to prepare releases its player, which is never stored.
                try {
                    setDataSource(audio.absolutePath)
                    prepare()
                } catch (failure: Exception) {
                    release()
                    throw failure
                }
            }.also {
                it.start()
                playing = true
            }
        } catch (exception: ApiException) {
            error = exception.message ?: "没有打开"
        } catch (_: Exception) {
            error = "没有打开"
        }
    }
    // Free the player and the downloaded audio once the preview leaves the screen.
    DisposableEffect(record.id) {
        // Reads `player` and `file` at the moment of disposal, so it frees whichever of them the
        // load has stored by then.
        onDispose {
            player?.release()
            file?.delete()
        }
    }
    // An error takes priority; a missing player with no error means the audio is still loading.
    if (error.isNotBlank()) {
        Text(error, color = Desk.danger, fontSize = 14.sp)
    } else if (player == null) {
        Text("正在打开…", color = Desk.muted, fontSize = 14.sp)
    } else {
        DeskGhost(
            text = if (playing) "暂停" else "播放",
            onClick = {
                val current = player ?: return@DeskGhost
                if (current.isPlaying) {
                    current.pause()
                    playing = false
                } else {
                    current.start()
                    playing = true
                }
            },
        )
    }
}

/**
 * Maps each extension of the tool to a MIME type and drops duplicates, so two extensions sharing
 * one type give a single filter entry.
 */
private fun pickerMimes(tool: DocTool): Array<String> =
    tool.exts.map(::docMime).distinct().toTypedArray()
