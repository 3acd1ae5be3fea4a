/*
 * Renders the platform list for a session snapshot. It takes the snapshot's channel list and sorts
 * it into three fixed categories with groupChannels. It shows a header card with a two-way filter
 * toggle and a count, then one card per non-empty group. The filter flag survives recreation
 * through rememberSaveable and is read again on every recomposition to rebuild the groups.
 */
package com.tormeto.shuxi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tormeto.shuxi.model.ChannelGroup
import com.tormeto.shuxi.model.ChannelItem
import com.tormeto.shuxi.model.SessionSnapshot

@Composable
fun PlatformsScreen(session: SessionSnapshot) {
    // true: show only platforms that are already enabled
    var openOnly by rememberSaveable { mutableStateOf(true) }

    // Prefers the full list. When `all` is null it falls back to the callable list, so the "all"
    // filter can only show callable platforms. A null `channels` gives an empty list.
    val sourceChannels = session.channels?.all ?: session.channels?.callable.orEmpty()
    val grouped = sourceChannels.groupChannels(openOnly)
    // Counted over every source channel whatever the filter is. With 10 channels, 3 of them
    // callable, the header reads 3 / 10 in both modes.
    val callableCount = sourceChannels.count { it.callable }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            PageCard {
                Text("支持平台", color = Desk.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text("已开通的平台可以直接提取。未开通的请联系管理员。", color = Desk.muted, fontSize = 14.sp)
                Row(
                    modifier = Modifier
                        .background(Desk.soft, RoundedCornerShape(8.dp))
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The active option is drawn with DeskButton and the other with DeskGhost.
                    // Tapping the active one sets the same value again, so nothing changes.
                    if (openOnly) {
                        DeskButton("已开通", { openOnly = true }, modifier = Modifier.weight(1f))
                    } else {
                        DeskGhost("已开通", { openOnly = true }, modifier = Modifier.weight(1f))
                    }
                    if (!openOnly) {
                        DeskButton("全部", { openOnly = false }, modifier = Modifier.weight(1f))
                    } else {
                        DeskGhost("全部", { openOnly = false }, modifier = Modifier.weight(1f))
                    }
                }
                // The count line is hidden when there are no channels at all, so "0 / 0" is never
                // shown.
                if (sourceChannels.isNotEmpty()) {
                    Text("已开通 $callableCount / ${sourceChannels.size} 个平台", color = Desk.muted, fontSize = 14.sp)
                }
            }
        }

        // groupChannels drops empty groups, so an empty result means nothing matched. The message
        // depends on whether only enabled platforms were requested.
        if (grouped.isEmpty()) {
            item {
                PageCard {
                    Text(if (openOnly) "暂无已开通的平台。" else "暂无平台数据。", color = Desk.muted)
                }
            }
        }

        grouped.forEach { group ->
            item { ChannelGroupCard(group) }
        }
    }

}

/**
 * Channels whose category is not one of the three keys are never listed, though they still count
 * toward the header total. For example, a "music" channel adds to the total but appears in no
 * group.
 */
private fun List<ChannelItem>.groupChannels(callableOnly: Boolean): List<ChannelGroup> {
    val categories = listOf(
        "video" to "视频平台",
        "product" to "电商平台",
        "ai" to "AI 平台",
    )

    // Groups follow this fixed order, not the input order. Within a group, `filter` keeps the
    // input order.
    return categories.map { (category, label) ->
        ChannelGroup(
            key = category,
            label = label,
            items = filter { it.category == category && (!callableOnly || it.callable) },
        )
    }.filter { it.items.isNotEmpty() }
}

/** 一组平台：分组名，每个平台一行，右侧徽标显示开通状态。 */
@Composable
private fun ChannelGroupCard(group: ChannelGroup) {
    PageCard {
        Text(group.label, color = Desk.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        group.items.forEach { item ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(item.name, Modifier.weight(1f), color = Desk.text, fontSize = 14.sp)
                // A callable platform always gets the first label. Otherwise `enabled` picks
                // between the other two. Every non-callable platform uses the soft chip style.
                DeskChip(
                    if (item.callable) "已开通" else if (item.enabled) "未开通" else "暂不可用",
                    soft = !item.callable,
                )
            }
        }
    }
}
