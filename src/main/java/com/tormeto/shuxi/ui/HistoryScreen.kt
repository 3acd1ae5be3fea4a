/*
 * Renders the record screen: while the history model holds an active parse result, it shows a
 * result pane in its place; otherwise it shows a parse/convert tab bar over either the paged
 * parse-record list or the convert history. All record data, paging, saving and deletion go
 * through HistoryViewModel, whose ui and saves flows are collected as state. Local state covers
 * only the media item being previewed, the row awaiting delete confirmation and the selected tab.
 * The platform filter, record action buttons and saves section are small composables that the
 * screen and its header use.
 */
package com.tormeto.shuxi.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tormeto.shuxi.download.SaveProgress
import com.tormeto.shuxi.logic.collectItems
import com.tormeto.shuxi.model.MediaItem

// 平台筛选项（key → 标签）
private val recordPlatformFilters = listOf(
    "all" to "全部", "kuaishou" to "快手", "douyin" to "抖音", "bilibili" to "B站",
    "xiaohongshu" to "小红书", "weibo" to "微博", "toutiao" to "今日头条", "channels" to "视频号",
    "pipix" to "皮皮虾", "doubao" to "豆包", "jimeng" to "即梦", "tiktok" to "TikTok",
    "instagram" to "Ins", "zuiyou" to "最右",
)

/**
 * 解析记录 + 转换记录。顶部切换「解析记录」（默认）/「转换记录」（见 ConvertHistory）。
 * 有激活的解析结果时，整屏改为显示该结果面板。
 */
@Composable
fun HistoryScreen(
    onReuse: (String) -> Unit,
    historyModel: HistoryViewModel = viewModel(),
    convertModel: ConvertViewModel = viewModel(),
) {
    // The State object itself is kept, as well as its read value, because HistoryHeaderItem
    // receives the State rather than a snapshot.
    val uiState = historyModel.ui.collectAsState()
    val ui by uiState
    val saves by historyModel.saves.collectAsState()
    // Non-null while a preview dialog is open; the dialog's dismiss callback sets it back to null.
    var player by remember { mutableStateOf<MediaItem?>(null) }
    // Held as a State so row content can set the pending row directly; the confirmation dialog at
    // the end of the screen reads it.
    val pendingDeleteState = remember { mutableStateOf<HistoryRow?>(null) }
    var pendingDelete by pendingDeleteState
    val clipboard = LocalClipboardManager.current
    // 权限请求结果忽略
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // ── 解析结果面板 ──
    val active = ui.active
    // An active result replaces the whole list view, including the tab bar and the delete dialog.
    if (active != null) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { ActiveHeader(historyModel, ui) }

            // 按当前 qualityIndex 收集可下载项；既无可下载项也无文案时显示空态
            val items = collectItems(active, ui.qualityIndex)
            // all on an empty texts list is true, so a result with no items and no texts also
            // shows the empty hint.
            if (items.isEmpty() && active.texts.all { it.isBlank() }) {
                item { EmptyHint("暂未解析出可下载内容，返回记录列表重试") }
            } else {
                item {
                    PageCard {
                        // After each save request, the notification permission launcher is handed
                        // to ensureNotify; its result callback above does nothing.
                        ResultPane(active, ui.qualityIndex, historyModel::setQuality, onPreview = { player = it },
                            onSave = { item, index -> historyModel.save(item, index); ensureNotify(notifLauncher) },
                            onCopy = { clipboard.setText(AnnotatedString(it)) })
                    }
                }
            }
            // The saves section appears only after at least one save has been reported.
            if (saves.isNotEmpty()) item { HistorySavesSection(saves) }
        }
        // The preview dialog is drawn over the result pane and uses the active result's playToken
        // and foreignDownload.
        player?.let { PlayerDialog(it, active.playToken, active.foreignDownload) { player = null } }
        // Because tab is remembered only after this return, it is not kept while a result is
        // active, and the list reopens on the parse tab.
        return  // 不渲染记录列表
    }

    // ── 记录列表（上方为解析/转换切换栏 + tab 内容）──
    var tab by remember { mutableStateOf("parse") }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            DeskGhost("解析记录", onClick = { tab = "parse" }, modifier = Modifier.weight(1f),
                primary = tab == "parse")
            DeskGhost("转换记录", onClick = { tab = "convert" }, modifier = Modifier.weight(1f),
                primary = tab == "convert")
        }
        // return@Column exits only the Column, so the convert tab skips the record list but the
        // delete dialog below is still composed.
        if (tab == "convert") { ConvertHistory(convertModel, Modifier.weight(1f)); return@Column }
    LazyColumn(Modifier.weight(1f).fillMaxWidth(),
        contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header card: title, platform filter, count, refresh, and the info and error lines.
        item { HistoryHeaderItem(historyModel, uiState)(this) }
        // When loading has finished with no rows, the error text is shown if present, otherwise
        // the empty message.
        if (!ui.loading && ui.rows.isEmpty()) item {
            Text(ui.error.ifBlank { "暂无解析记录" }, fontSize = 13.sp, color = Color(0xFF94A3B8))
        }

        val rows = ui.rows
        // Row ids are used as item keys, so they must be distinct within the list, as lazy lists
        // reject duplicate keys.
        items(rows.size, key = { rows[it].id }) { index ->
            HistoryItemContent(this, index, rows, historyModel, onReuse, clipboard, pendingDeleteState)
        }

        // The load-more button appears only while more pages remain: on page 2 of 5 it shows, on
        // page 5 of 5 it does not. It is disabled during a load, which also changes its label.
        if (ui.page < ui.lastPage) item {
            TextButton({ historyModel.load(reset = false) }, enabled = !ui.loading) { Text(if (ui.loading) "加载中…" else "加载更多") }
        }
    }
    } // /Column

    // 删除前二次确认
    pendingDelete?.let { row ->
        AlertDialog(onDismissRequest = { pendingDelete = null },
            title = { Text("删除记录") },
            confirmButton = { TextButton({ historyModel.remove(row); pendingDelete = null }) { Text("删除", color = Desk.primary) } },
            dismissButton = { TextButton({ pendingDelete = null }) { Text("取消", color = Desk.text) } })
    }
}

/** 记录卡上的单个操作按钮；danger 为红底白字。 */
@Composable
private fun RowScope.RecordAction(label: String, onClick: () -> Unit, danger: Boolean = false) {
    val shape = RoundedCornerShape(4.dp)
    // The danger variant uses the danger color for both fill and border, with white text.
    val bg = if (danger) Desk.danger else Color.White
    val fg = if (danger) Color.White else Desk.text
    val line = if (danger) Desk.danger else Desk.line
    // weight(1f) splits the row evenly between actions, and the single-line label is ellipsized
    // when a share is too narrow.
    Box(Modifier.weight(1f).widthIn(min = 0.dp).height(40.dp).clip(shape).background(bg)
        .border(1.dp, line, shape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center) {
        Text(label, Modifier.padding(horizontal = 4.dp), color = fg, fontSize = 13.sp,
            textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
    }
}

/** 平台筛选条：横向滚动的单选 chip，选中项为主色底白字。 */
@Composable
internal fun RecordPlatformFilter(selected: String, onSelect: (String) -> Unit) {
    // Horizontal scrolling lets the fourteen chips run past the screen width.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        for ((key, label) in recordPlatformFilters) {
            // A chip is highlighted only when its key equals selected; a value matching no key
            // highlights none.
            val on = key == selected
            Text(label,
                Modifier.clip(RoundedCornerShape(999.dp))
                    .background(if (on) Desk.primary else Color.Transparent)
                    .clickable { onSelect(key) }
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                color = if (on) Color.White else Color(0xFF8D9099), fontSize = 13.sp,
                fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal)
        }
    }
}

/** 结果面板顶部：返回记录列表，并显示保存提示或错误。 */
@Composable
private fun ActiveHeader(model: HistoryViewModel, ui: HistoryUi) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Leaving the result pane goes through the model's closeActive rather than local
            // state, since the screen chooses the pane from ui.active.
            DeskGhost("返回", onClick = { model.closeActive() })
            Text("解析记录", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Desk.text, modifier = Modifier.weight(1f))
        }
        // Info and error lines can both be visible at once, info in the ok color above the error.
        if (ui.info.isNotBlank()) Text(ui.info, color = Desk.ok, fontSize = 14.sp)
        if (ui.error.isNotBlank()) Text(ui.error, color = Desk.danger, fontSize = 14.sp)
    }
}

/** 面板内的空态提示（灰字）。 */
@Composable
private fun EmptyHint(text: String) {
    Text(text, color = Desk.muted, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
}

/** 保存进度：每个保存任务一行，完成为绿色，失败为红色。 */
@Composable
private fun HistorySavesSection(saves: List<SaveProgress>) {
    // One line per SaveProgress, in list order, showing its title followed by its status text.
    PageCard {
        Text("保存", color = Desk.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        saves.forEach { progress ->
            Text(
                "${progress.title} ${progress.text}",
                fontSize = 13.sp,
                color = if (progress.failed) Desk.danger else if (progress.done) Desk.ok else Desk.muted,
            )
        }
    }
}
