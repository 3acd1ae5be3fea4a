/*
 * Shows one parse result as a tabbed media viewer: ResultPane sorts the items from collectItems
 * into video, image, audio and text groups, offers a tab for each group that is not empty, and
 * shows the current entry of the chosen tab as a stage card or a pager. The tab index and the item
 * index are local remembered state. The chosen quality index and every action belong to the caller
 * and go back through the callbacks. The private chips and helpers only draw and format for
 * ResultPane.
 */
package com.tormeto.shuxi.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.tormeto.shuxi.logic.collectItems
import com.tormeto.shuxi.logic.qualityLabel
import com.tormeto.shuxi.logic.selectableQualities
import com.tormeto.shuxi.model.MediaItem
import com.tormeto.shuxi.model.ParseResult

/**
 * 结果区：多素材轮播 / 标签切换 / 多画质切换 / 操作按钮。
 */
@Composable
fun ResultPane(
    result: ParseResult,
    selectedQuality: Int,
    onQuality: (Int) -> Unit,
    onPreview: (MediaItem) -> Unit,
    onSave: (MediaItem, Int) -> Unit,
    onCopy: (String) -> Unit,
) {
    // The item list depends on selectedQuality, so all the counts and indexes below are worked out
    // again whenever the quality changes. An item whose kind is not "video", "image" or "audio"
    // falls into no group and gets no tab.
    val items = collectItems(result, selectedQuality)
    val videos = items.filter { it.kind == "video" }
    val images = items.filter { it.kind == "image" }
    val audios = items.filter { it.kind == "audio" }
    val texts = result.texts.filter { it.isNotBlank() }

    // Tabs keep a fixed order (video, image, audio, text), and a tab is added only when its group
    // has at least one entry. From this point on, the selected tab always has activeCount >= 1.
    val tabs = buildList {
        if (videos.isNotEmpty()) add(ResultTab.Video)
        if (images.isNotEmpty()) add(ResultTab.Image)
        if (audios.isNotEmpty()) add(ResultTab.Audio)
        if (texts.isNotEmpty()) add(ResultTab.Text)
    }

    // When every group is empty, only the placeholder is drawn and the function returns before any
    // state is remembered.
    if (tabs.isEmpty()) {
        Text(
            text = "暂无可预览素材",
            fontSize = 14.sp,
            color = Desk.muted,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        return
    }

    // The stored value is a position in tabs, not a tab identity. It goes back to 0 only when a
    // new result arrives (a different url or contentType), so changing the quality keeps the
    // current position.
    var selectedTabIndex by remember(result.url, result.contentType) { mutableIntStateOf(0) }

    // The coercion covers a tabs list that shrinks, for example when a quality change empties the
    // video group. With a stored index of 1 and tabs [Video, Text] that later become [Text], the
    // index 1 is clamped to 0 and selects Text.
    val selectedTab = tabs[selectedTabIndex.coerceIn(0, tabs.lastIndex)]
    val active = when (selectedTab) {
        ResultTab.Video -> videos
        ResultTab.Image -> images
        ResultTab.Audio -> audios
        ResultTab.Text -> emptyList()
    }
    // The text tab counts text strings, because its active list is always empty.
    val activeCount = if (selectedTab == ResultTab.Text) texts.size else active.size
    // The item position resets to 0 whenever the tab or the number of entries changes.
    var activeIndex by remember(selectedTab, activeCount) { mutableIntStateOf(0) }
    // The upper bound is floored at 0 so that coerceIn never gets an empty range. With 3 entries
    // and a stored value of 5, the result is 2.
    val currentIndex = activeIndex.coerceIn(0, (activeCount - 1).coerceAtLeast(0))

    // Quality choices exist only on the video tab. On any other tab the list is empty, so neither
    // the quality row nor the quality badge is shown.
    val qualities = if (selectedTab == ResultTab.Video) selectableQualities(result) else emptyList()
    // selectedQuality is used as an index into the selectable list. An index outside that list
    // gives an empty badge instead of throwing.
    val currentDefinition = qualities.getOrNull(selectedQuality)?.definition ?: ""

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (result.title.isNotBlank()) {
            Text(
                result.title,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = Desk.text,
            )
        }

        // A single tab needs no switcher, so the row appears only when there are two or more tabs.
        if (tabs.size > 1) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each label shows the size of its group. For the video group, the "live" content
                // type replaces the video wording.
                tabs.forEachIndexed { index, tab ->
                    val label = when (tab) {
                        ResultTab.Video ->
                            if (result.contentType == "live") "实况(${videos.size})" else "视频(${videos.size})"
                        ResultTab.Image -> "图片(${images.size})"
                        ResultTab.Audio -> "音频(${audios.size})"
                        ResultTab.Text -> "文案(${texts.size})"
                    }
                    ResultTabChip(
                        label = label,
                        selected = index == selectedTabIndex,
                        modifier = Modifier.weight(1f),
                        onClick = { selectedTabIndex = index },
                    )
                }
            }
        }

        Text(
            text = "当前 ${currentIndex + 1} / $activeCount",
            fontSize = 12.sp,
            color = Desk.muted,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        if (selectedTab == ResultTab.Text) {
            SelectionContainer {
                Text(
                    texts[currentIndex],
                    fontSize = 14.sp,
                    color = Desk.text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp)
                        .background(Desk.soft, RoundedCornerShape(8.dp))
                        .padding(12.dp),
                )
            }
        } else if (activeCount > 1) {
            // The pager and activeIndex are kept in step in both directions. A swipe changes
            // currentPage, and the first effect copies that page into activeIndex. A chip click
            // changes currentIndex, and the second effect scrolls to that page.
            val pagerState = rememberPagerState(pageCount = { activeCount })
            LaunchedEffect(pagerState.currentPage) {
                activeIndex = pagerState.currentPage
            }
            LaunchedEffect(currentIndex) {
                // Without this check, a swipe would cause a redundant scrollToPage back to the
                // page the pager is already on.
                if (pagerState.currentPage != currentIndex) {
                    pagerState.scrollToPage(currentIndex)
                }
            }
            // The pager height matches the fixed 320dp height of ResultStage. Every page shows the
            // same quality badge, because the quality applies to the whole result.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth().height(320.dp),
            ) { page ->
                ResultStage(
                    item = active[page],
                    badge = stageBadge(selectedTab, result.contentType),
                    quality = if (selectedTab == ResultTab.Video) currentDefinition else "",
                    onPreview = { onPreview(active[page]) },
                )
            }
        } else {
            // Only one entry exists here, so currentIndex is 0.
            val item = active[currentIndex]
            ResultStage(
                item = item,
                badge = stageBadge(selectedTab, result.contentType),
                quality = if (selectedTab == ResultTab.Video) currentDefinition else "",
                onPreview = { onPreview(item) },
            )
        }

        // 画质切换
        if (qualities.size > 1) {
            // The parent owns the quality choice. A chip passes its index up through onQuality and
            // is drawn as selected when that index equals selectedQuality.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                qualities.forEachIndexed { idx, q ->
                    QualityChip(
                        label = qualityLabel(q.name, q.label, q.definition),
                        sub = q.definition,
                        selected = idx == selectedQuality,
                        onClick = { onQuality(idx) },
                    )
                }
            }
        }

        Text(
            text = resultHint(selectedTab, activeCount),
            fontSize = 12.sp,
            color = Desk.muted,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        // For a single entry the counter already says all there is, so the index chips appear only
        // when there are two or more entries.
        if (activeCount > 1) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (idx in 0 until activeCount) {
                    ResultIndexChip(
                        number = idx + 1,
                        selected = idx == currentIndex,
                        onClick = { activeIndex = idx },
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // On the text tab the active list is empty, so getOrNull returns null, and the else
            // branch shows the text copy actions instead.
            val item = active.getOrNull(currentIndex)
            if (item != null) {
                DeskGhost("复制链接", { onCopy(item.url) }, modifier = Modifier.weight(1f))
                // onSave receives the item's position in the full mixed list, not its position in
                // the tab. For example, with items [video a, image b, image c] and the second
                // image shown, the position passed is 2. If no id matches, -1 is raised to 0.
                val itemIdx = items.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
                DeskButton(saveLabel(item), { onSave(item, itemIdx) }, modifier = Modifier.weight(1f))
            } else {
                if (texts.size > 1) {
                    // "Copy all" is offered only when there is more than one text, and the texts
                    // are joined with a blank line between them.
                    DeskGhost("复制全部", { onCopy(texts.joinToString("\n\n")) }, modifier = Modifier.weight(1f))
                }
                DeskButton("复制当前", { onCopy(texts[currentIndex]) }, modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * Draws one fixed-size card with a cover, a type badge, an optional play marker, a quality badge
 * and a preview button. Tapping anywhere on the card and tapping the corner button both call
 * onPreview.
 */
@Composable
private fun ResultStage(
    item: MediaItem,
    badge: String,
    quality: String,
    onPreview: () -> Unit,
) {
    // The explicit cover comes first. An image with no cover uses its own url. Any other kind with
    // no cover leaves coverUrl blank, so only the dark background is drawn.
    val coverUrl = item.cover.ifBlank { if (item.kind == "image") item.url else "" }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(320.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF111111))
            .clickable(onClick = onPreview),
        contentAlignment = Alignment.TopStart,
    ) {
        if (coverUrl.isNotBlank()) {
            Image(
                painter = rememberAsyncImagePainter(coverUrl),
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        // 类型标签
        Text(
            badge,
            fontSize = 10.sp,
            color = Color.White,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(8.dp)
                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(999.dp))
                .padding(horizontal = 8.dp, vertical = 3.dp),
        )
        // 播放 / 预览标记
        if (item.kind != "image") {
            // Every item that is not an image gets the centered play marker.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(44.dp)
                    .background(Color.Black.copy(alpha = 0.45f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text("▶", fontSize = 18.sp, color = Color.White)
            }
        }
        // 画质角标（清晰度）
        if (quality.isNotBlank()) {
            Text(
                quality,
                fontSize = 11.sp,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp)
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
        // 全屏预览按钮
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(8.dp)
                .size(32.dp)
                .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(6.dp))
                .clickable(onClick = onPreview),
            contentAlignment = Alignment.Center,
        ) {
            // The outlined square is the icon for the corner preview button.
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .border(1.5.dp, Color.White, RoundedCornerShape(2.dp)),
            )
        }
    }
}

/**
 * Tab chip. The caller's modifier comes first in the chain so that its weight splits the row
 * evenly. Clipping comes before the background and the click area, so both follow the pill shape.
 */
@Composable
private fun ResultTabChip(
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Text(
        label,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        color = if (selected) Desk.primary else Desk.secondary,
        textAlign = TextAlign.Center,
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) Desk.primarySoft else Desk.soft)
            .border(
                1.dp,
                if (selected) Desk.primaryLine else Desk.line,
                RoundedCornerShape(999.dp),
            )
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
    )
}

@Composable
private fun QualityChip(label: String, sub: String, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) Desk.primary else Desk.primarySoft)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            label,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (selected) Color.White else Desk.primary,
        )
        // The second line is hidden when it is blank or when it only repeats the label.
        if (sub.isNotBlank() && sub != label) {
            Text(
                sub,
                fontSize = 10.sp,
                color = (if (selected) Color.White else Desk.primary).copy(alpha = 0.82f),
            )
        }
    }
}

@Composable
private fun ResultIndexChip(number: Int, selected: Boolean, onClick: () -> Unit) {
    Text(
        number.toString(),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        color = if (selected) Color.White else Desk.secondary,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) Desk.primary else Desk.soft)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/**
 * The text branch is there to make the when expression exhaustive, since ResultStage is never
 * drawn for the text tab.
 */
private fun stageBadge(tab: ResultTab, contentType: String): String = when (tab) {
    ResultTab.Video -> if (contentType == "live") "实况" else "视频"
    ResultTab.Image -> "图片"
    ResultTab.Audio -> "音频"
    ResultTab.Text -> ""
}

/**
 * The hints depend on both the tab and the number of entries. A single entry gets the wording for
 * a single item, and the audio hint is the same for any count.
 */
private fun resultHint(tab: ResultTab, count: Int): String = when (tab) {
    ResultTab.Video ->
        if (count > 1) "左右滑动切换视频 · 点右下角全屏预览"
        else "点击播放可本页观看 · 点右下角全屏预览"
    ResultTab.Image ->
        if (count > 1) "左右滑动切换图片 · 点击可全屏预览"
        else "点击可全屏预览，保存后写入相册"
    ResultTab.Audio -> "点击封面播放音频 · 点右下角打开播放页"
    ResultTab.Text ->
        if (count > 1) "左右滑动切换文案"
        else "可长按选择文本，或点击下方复制"
}

/**
 * The kind checks come first, so only items that are neither images nor audio get a size suffix,
 * and only when formatSize returns something.
 */
private fun saveLabel(item: MediaItem): String {
    val sizeStr = formatSize(item.size)
    return when {
        item.kind == "image" -> "保存图片"
        item.kind == "audio" -> "保存音频"
        sizeStr.isBlank() -> "保存视频"
        else -> "保存视频 · $sizeStr"
    }
}

private fun formatSize(bytes: Long?): String {
    // A missing or non-positive size gives an empty string, which saveLabel treats as "no size
    // known".
    if (bytes == null || bytes <= 0) return ""
    // The thresholds are binary multiples (1024), and they are Doubles so that the divisions keep
    // their fractions.
    val kb = 1024.0; val mb = kb * 1024; val gb = mb * 1024
    return when {
        bytes >= gb -> "%.2f GB".format(bytes / gb)
        // For example, 5242880 bytes is at least mb, so it gives "5.0 MB". An amount below one KB,
        // such as 500 bytes, truncates to 0 and is raised to "1 KB".
        bytes >= mb -> "%.1f MB".format(bytes / mb)
        else -> "${maxOf(1, (bytes / kb).toInt())} KB"
    }
}
