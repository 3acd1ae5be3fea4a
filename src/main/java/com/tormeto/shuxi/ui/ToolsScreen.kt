/*
 * Compose screens for a cloud-tools area: one entry point picks which page to show from the state
 * of three view models, then renders either a menu of tools, one cloud tool's detail page, a mark
 * page or a document-conversion list or detail. The detail page only mirrors a ToolUi snapshot and
 * sends every user action back to ToolsViewModel: file pick, pasted link, brush strokes, start,
 * save and cancel. The watermark tool has a second, brush-based mode, and the flag for it is
 * checked together with the tool so that the mode never applies to any other tool.
 */
package com.tormeto.shuxi.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.tormeto.shuxi.logic.CloudTool
import com.tormeto.shuxi.logic.activeChannel
import com.tormeto.shuxi.logic.toolCallable
import com.tormeto.shuxi.logic.toolDisabledHint
import com.tormeto.shuxi.logic.toolMenu
import com.tormeto.shuxi.model.MediaItem
import com.tormeto.shuxi.model.SessionSnapshot

/**
 * Picks the page by a fixed precedence: an open cloud tool wins over an open mark page, which wins
 * over the docs section. Inside docs, a blank page shows the conversion list and any other page
 * shows the conversion detail. Otherwise the tool list is shown. For example, if ui.page matches a
 * CloudTool id while mark.open is also true, the tool detail is still what appears.
 */
@Composable
fun ToolsScreen(
    session: SessionSnapshot,
    onBuy: () -> Unit,
    model: ToolsViewModel = viewModel(),
    convertModel: ConvertViewModel = viewModel(),
    markModel: MarkViewModel = viewModel()
) {
    val ui = model.ui.value
    val convert = convertModel.ui.value
    val mark = markModel.ui.value
    // find gives null when ui.page matches no CloudTool id, for instance when it is blank, and
    // then the mark and docs branches are consulted.
    val tool = CloudTool.entries.find { it.id == ui.page }
    if (tool != null) ToolDetail(tool, ui, session, model, onBuy)
    else if (mark.open) MarkDetail(markModel)
    else if (convert.section == "docs" && convert.page.isBlank()) ConvertList(convertModel)
    else if (convert.section == "docs") ConvertDetail(convertModel)
    else ToolList(session, model, markModel) { convertModel.showDocs() }
}

/**
 * Builds the menu as one static header item followed by one row per menu entry. Each row only
 * tells a view model what to open; ToolsScreen then reroutes on the changed state.
 */
@Composable
private fun ToolList(
    snapshot: SessionSnapshot,
    model: ToolsViewModel,
    markModel: MarkViewModel,
    onShowDocs: () -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            // The same switch heads the docs list, so either list can reach the other.
            SectionSwitch(cloud = true, onCloud = {}, onDocs = onShowDocs)
            Text("AI", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = Desk.text)
            PageCard {
                Text("算力估算", fontWeight = FontWeight.SemiBold, color = Desk.text)
                // The AI credit balance plus the remaining trials; a count of 12 is shown as
                // "约12 次".
                val text = "约${(snapshot.quota?.aiCreditBalance ?: 0) + (snapshot.quota?.trials?.sumOf { it.trialRemaining } ?: 0)} 次"
                Text(text, color = Desk.muted)
            }
            Text("转换与工具", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Desk.text)
            // ToolsScreen wires this callback to convertModel.showDocs, which moves the router to
            // the conversion list.
            ToolCard("文档转换", "Office / PDF 转换", onClick = onShowDocs)
        }
        val menu = toolMenu()
        // Rows are keyed by id, so ids in the menu must be unique; LazyColumn rejects duplicate
        // keys. The entry whose id is "mark" opens MarkViewModel instead of a tool page. Other
        // entries pass whether they are paid as the third argument.
        items(menu, key = { it.id }) { item ->
            if (item.id == "mark") ToolCard(item.label, item.hint) { markModel.open() }
            else ToolCard(item.label, item.hint, item.paid) { model.open(item.id) }
        }
    }
}

/**
 * Detail page for one cloud tool, driven entirely by the ui snapshot. It enables the start button
 * only when the active channel is callable. It also shows progress, info, error, a buy prompt and
 * the results (image, video, audio list or text) as the model fills them in.
 */
@Composable
private fun ToolDetail(
    tool: CloudTool,
    ui: ToolUi,
    snapshot: SessionSnapshot,
    model: ToolsViewModel,
    onBuy: () -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // playing holds the media shown in PlayerDialog, and null means no dialog is shown. copied
    // switches the copy button's label.
    var playing by remember { mutableStateOf<MediaItem?>(null) }
    var copied by remember { mutableStateOf(false) }
    // Brush mode counts only for Watermark, so a leftover ui.brush has no effect on other tools.
    // The same expression is repeated for the disabled hint below and must stay in step with this
    // one.
    val active = activeChannel(tool, ui.brush && tool == CloudTool.Watermark)
    val callable = toolCallable(snapshot.channels, active)
    // A cancelled pick returns a null uri, and in that case nothing changes.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(model::setFile) }
    // OpenDocument returns a document uri, which is what takePersistableUriPermission works on.
    // The file is set whether or not the grant succeeds.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            // Keep read access to the picked document; a refused grant is ignored.
            runCatching {
                context.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            model.setFile(it)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        DeskGhost("返回", { model.back() })
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(tool.label, color = Desk.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            if (tool.creditCode != null) PaidMark()
        }
        Text(tool.hint, color = Desk.muted, fontSize = 14.sp, lineHeight = 22.sp)

        // The hint only explains why the tool cannot run; the start button below is disabled by
        // the same callable flag.
        if (!callable) Text(toolDisabledHint(tool, ui.brush && tool == CloudTool.Watermark), color = Desk.danger, fontSize = 14.sp)

        // Only the watermark tool gets the mode tabs. Switching sets ui.brush, which changes both
        // the active channel and the body that is shown.
        if (tool == CloudTool.Watermark) {
            Row(
                modifier = Modifier.background(Desk.soft, RoundedCornerShape(8.dp)).padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                ToolTab("AI 去除", selected = !ui.brush) { model.setBrush(false) }
                ToolTab("画笔精修", selected = ui.brush) { model.setBrush(true) }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DeskGhost(if (tool == CloudTool.Watermark) "上传图片" else "选择文件", {
                if (tool.pick == "image") pickImage.launch("image/*") else pickMedia.launch(arrayOf("video/*", "audio/*"))
            }, enabled = !ui.loading && !ui.reading)
            // The placeholder follows the same pick value as the launcher, so the link and file
            // inputs always ask for the same kind of media.
            DeskField("", ui.link, model::setLink, Modifier.weight(1f), if (tool.pick == "image") "或粘贴图片链接" else "或粘贴视频、音频链接")
        }
        if (ui.fileName.isNotBlank()) Text(ui.fileName, color = Desk.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)

        // In brush mode the slider spans 8 to 80, and the label truncates the value, so 23.7 shows
        // as "笔刷 23". BrushCanvas receives the image size and current strokes and reports new
        // strokes through addStroke.
        if (ui.brush && tool == CloudTool.Watermark) {
            Text("用手指涂出要去掉的区域", color = Desk.muted, fontSize = 14.sp)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("笔刷 ${ui.brushSize.toInt()}", color = Desk.muted, fontSize = 13.sp)
                Slider(
                    value = ui.brushSize,
                    onValueChange = model::setBrushSize,
                    valueRange = 8f..80f,
                    enabled = !ui.loading,
                    modifier = Modifier.weight(1f),
                    colors = toolSliderColors()
                )
            }
            PreviewFrame {
                BrushCanvas(
                    ui.preview,
                    ui.imageWidth,
                    ui.imageHeight,
                    ui.brushSize,
                    ui.strokes,
                    model::addStroke
                )
            }
            // Clearing is offered only when there are strokes and no job is running.
            DeskGhost("清除笔迹", { model.clearStrokes() }, enabled = ui.strokes.isNotEmpty() && !ui.loading)
        } else if (ui.preview.isNotBlank() && tool.pick == "image") {
            PreviewFrame {
                AsyncImage(
                    model = ui.preview,
                    contentDescription = "已选图片",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }

        // One bar covers both the file read and the processing job.
        if (ui.loading || ui.reading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Desk.primary, trackColor = Desk.line)
        }
        if (ui.info.isNotBlank()) Text(ui.info, color = Desk.ok, fontSize = 14.sp)
        if (ui.error.isNotBlank()) Text(ui.error, color = Desk.danger, fontSize = 14.sp)
        if (ui.needCredit) DeskButton("购买 AI 额度", onBuy, Modifier.fillMaxWidth())

        // Starting requires that no read or job is in progress and that the channel is callable.
        // The session snapshot goes to start so the model can use the current channels and credit.
        DeskButton(
            if (ui.loading) "处理中…" else "开始处理",
            { model.start(snapshot) },
            Modifier.fillMaxWidth(),
            !ui.loading && !ui.reading && callable
        )
        // Cancel is offered only for a running brush job.
        if (ui.loading && ui.brush) DeskGhost("取消", { model.cancelBrush() })

        // Only image results get an inline preview; video results get a button that opens the
        // player dialog. When saving, a blank resultKind is treated as "video".
        if (ui.resultUrl.isNotBlank()) {
            if (ui.resultKind == "image") {
                PreviewFrame {
                    AsyncImage(
                        model = ui.resultUrl,
                        contentDescription = "处理结果",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (ui.resultKind == "video") {
                    DeskGhost("预览", { playing = MediaItem("result", "video", ui.resultUrl, tool.label) })
                }
                DeskGhost("保存到本地", { model.save(ui.resultUrl, tool.label, ui.resultKind.ifBlank { "video" }) })
            }
        }
        // Each audio result is saved on its own with kind "audio", separately from resultUrl.
        ui.audios.forEach { audio ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(audio.label, color = Desk.text, fontWeight = FontWeight.SemiBold)
                DeskGhost("保存", { model.save(audio.url, audio.label, "audio") })
            }
        }
        if (ui.resultText.isNotBlank()) {
            PageCard {
                Text(ui.resultText, color = Desk.text)
                // Nothing in this file sets copied back to false, so the label stays "已复制" while
                // the page stays composed.
                DeskGhost(if (copied) "已复制" else "复制文字", {
                    clipboard.setText(AnnotatedString(ui.resultText))
                    copied = true
                })
            }
        }
    }
    // The dialog sits outside the scrolling Column, and dismissing it clears playing.
    playing?.let { item -> PlayerDialog(item) { playing = null } }
}

/**
 * A selected tab is filled with the primary colour and has white text. The minimum width stops
 * short labels from making narrow tabs.
 */
@Composable
private fun ToolTab(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .defaultMinSize(minWidth = 96.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) Desk.primary else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = if (selected) Color.White else Desk.secondary, fontSize = 14.sp)
    }
}

/**
 * Clipping comes before the background so the soft fill takes the rounded corners, and the padding
 * insets the content inside the fill.
 */
@Composable
private fun PreviewFrame(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Desk.soft)
            .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) { content() }
}

/**
 * Slider colours use the primary colour for the thumb and the filled track, and the line colour
 * for the rest of the track.
 */
@Composable
private fun toolSliderColors(): SliderColors = SliderDefaults.colors(
    thumbColor = Desk.primary,
    activeTrackColor = Desk.primary,
    inactiveTrackColor = Desk.line
)
