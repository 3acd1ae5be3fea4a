/*
 * Shows a scrollable column with a heading and one ToolCard for each menuEntries item, in list
 * order. Tapping a card hands that entry's id to onOpen; this screen keeps no state and leaves
 * navigation to the caller.
 */
package com.tormeto.shuxi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 菜单页里的一项入口。 */
private data class MenuEntry(val id: String, val title: String, val hint: String)

/**
 * The ids are the strings passed to onOpen, so a caller that matches on them must change with
 * them; list order is display order.
 */
private val menuEntries = listOf(
    MenuEntry("parse", "提取素材", "粘贴分享链接，保存视频、图片和文案。"),
    MenuEntry("tools", "智能工具", "去水印、去背景、降噪、人声分离和语音转文字。"),
    MenuEntry("docs", "文档转换", "PDF、Word、Excel、PPT、图片转换，以及文库下载。"),
    MenuEntry("history", "使用记录", "查看解析记录和转换记录。"),
    MenuEntry("platforms", "支持平台", "查看哪些平台可以解析。"),
    MenuEntry("account", "我的账户", "查看额度和购买。"),
)

/** 菜单页：列出各入口，点击时以入口 id 回调 onOpen。 */
@Composable
fun MenuScreen(onOpen: (String) -> Unit) {
    /**
     * Padding comes after verticalScroll, so it sits inside the scrolling content and scrolls with
     * it.
     */
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("菜单", color = Desk.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        menuEntries.forEach { entry ->
            ToolCard(entry.title, entry.hint) { onOpen(entry.id) }
        }
    }
}
