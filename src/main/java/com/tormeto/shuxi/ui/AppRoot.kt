/*
 * Builds the app's top-level screen from SessionViewModel's gate flow: a spinner while loading,
 * the sign-in screen when signed out, and the workbench plus a five-tab bottom dock when ready.
 * AppRoot owns the selected tab, the menu-open flag and the share text state, and passes them down
 * as values and callbacks, so DockBar, Workbench and TabMenuSheet keep no tab state of their own.
 * Incoming share text goes to the Parse tab at once when the gate is ready, or is held until it
 * becomes ready. The tool view models live here so their state survives tab switches, and they are
 * reset whenever the signed-in account key changes.
 */
package com.tormeto.shuxi.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tormeto.shuxi.R

/** dock 标签文字样式：10sp / 行高 12sp，去掉字体内边距。 */
private val TabLabel = TextStyle(
    fontSize = 10.sp,
    lineHeight = 12.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

/**
 * 根：鉴权门 + 全局底部固定 dock（顶部细分隔线；五个 tab）。
 */
@Composable
fun AppRoot(seed: ShareSeed?) {
    // viewModel() without a key returns the instance held by the nearest ViewModelStoreOwner, so
    // Workbench's own viewModel() calls get these same SessionViewModel and UpdateViewModel
    // objects as long as no nearer owner sits in between.
    val sessionVm: SessionViewModel = viewModel()
    val updateVm: UpdateViewModel = viewModel()
    // 工具类 VM 提到 root 持有，跨 tab 切换保活。
    val toolsVm: ToolsViewModel = viewModel()
    val convertVm: ConvertViewModel = viewModel()
    val markVm: MarkViewModel = viewModel()
    val gate by sessionVm.gate.collectAsState()
    // Plain remember keeps these values across recompositions only, so they start over (Parse tab,
    // menu closed, no seed) when the activity is recreated.
    var tab by remember { mutableStateOf(Tab.Parse) }
    var tabMenuOpen by remember { mutableStateOf(false) }
    // Text handed to the Parse screen; it stays set until that screen calls onSeedConsumed, which
    // sets it back to null.
    var parseSeed by remember { mutableStateOf<String?>(null) }
    // Share text that arrived before the gate was Ready; the gate effect below moves it into
    // parseSeed.
    var pendingShare by remember { mutableStateOf<String?>(null) }

    // 账号切换 → 重置各工作台，不串账号。以 maskedToken 为账号身份键：变化即账号换了。
    val accountKey = (gate as? Gate.Ready)?.session?.maskedToken
    // This effect also runs on first composition, and accountKey is null outside Ready, so signing
    // out and back in as the same account (A → null → A) resets the workbenches twice.
    LaunchedEffect(accountKey) { toolsVm.reset(); convertVm.reset(); markVm.reset() }
    // 鉴权门补偿：分享到达且认证未就绪 → 缓存链接，鉴权就绪后自动跳解析页。
    LaunchedEffect(seed?.nonce) {
        // Keyed on the nonce rather than the text, so sharing the same link twice with a fresh
        // nonce still reruns; a null seed exits without touching any state.
        val text = seed?.text ?: return@LaunchedEffect
        // Reads gate when the effect starts; while it is Loading or SignedOut, the text waits in
        // pendingShare and the tab is left unchanged.
        if (gate is Gate.Ready) { parseSeed = text; tab = Tab.Parse } else pendingShare = text
    }
    // 用 gate 值本身做 key：仅在 gate 变化时重跑（pending/parseSeed 的变更不重触发）。
    LaunchedEffect(gate) {
        val s = pendingShare
        // Clearing pendingShare here stops a later gate change, such as Ready → SignedOut → Ready,
        // from replaying the same link.
        if (s != null && gate is Gate.Ready) { parseSeed = s; pendingShare = null; tab = Tab.Parse }
    }

    ShuxiTheme {
        UpdateGate(updateVm) {
            // statusBarsPadding on the outer Box keeps both the content column and the menu sheet
            // below the status bar.
            Box(Modifier.fillMaxSize().background(Desk.soft).statusBarsPadding()) {
                // 底 dock 是 Column 兄弟：其高度只压缩内容区的 weight，而不会被内容盖住。
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    when (gate) {
                        is Gate.Loading -> {
                            // weight(1f) takes the whole height here because the dock is not
                            // composed in this state.
                            Column(
                                modifier = Modifier.fillMaxWidth().weight(1f),
                                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                CircularProgressIndicator(color = Desk.primary, strokeWidth = 2.dp, modifier = Modifier.size(28.dp))
                                Text("鉴权中…", style = TextStyle(fontSize = 14.sp), color = Desk.secondary)
                            }
                        }
                        is Gate.SignedOut -> AuthScreen(session = sessionVm, updates = updateVm)
                        is Gate.Ready -> {
                            // 底部 dock 始终可见：五个 tab 常驻。
                            Column(Modifier.weight(1f).fillMaxWidth()) {
                                Box(Modifier.weight(1f).fillMaxWidth()) {
                                    // Trailing lambdas in order: onTab, onOpenMenu, onReuse (puts
                                    // text into parseSeed and jumps to Parse), and onSeedConsumed
                                    // (clears parseSeed).
                                    Workbench(tab, parseSeed, toolsVm, convertVm, markVm, { tab = it }, { tabMenuOpen = true }, { parseSeed = it; tab = Tab.Parse }) { parseSeed = null }
                                }
                            }
                            // The dock is only composed in Ready; the loading and login screens have
                            // none.
                            DockBar(tab) { tab = it }
                        }
                    }
                }
                // Composed after the Column inside the same Box, so the sheet draws over both the
                // workbench and the dock; picking a tab and dismissing both set tabMenuOpen back
                // to false.
                if (tabMenuOpen) TabMenuSheet(toolsVm, convertVm, markVm, { tab = it; tabMenuOpen = false }, { tabMenuOpen = false })
            }
        }
    }
}

/** 底部固定 dock：五个均分 tab（提取素材 / 智能工具 / 使用记录 / 支持平台 / 我的），tab 可见可点。 */
@Composable
internal fun DockBar(active: Tab, onTabSelected: (Tab) -> Unit) {
    // Stacks a 0.5dp divider, a 54dp row of items, and then a white spacer sized to the navigation
    // bar inset.
    Column(Modifier.fillMaxWidth().background(Color.White)) {
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(Desk.line))
        Row(Modifier.fillMaxWidth().height(54.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each DockItem takes weight(1f), so the five items split the row width into equal
            // fifths.
            DockItem(active, Tab.Parse, "提取素材", R.drawable.ic_nav_parse) { onTabSelected(Tab.Parse) }
            DockItem(active, Tab.Tools, "智能工具", R.drawable.ic_nav_tools) { onTabSelected(Tab.Tools) }
            DockItem(active, Tab.History, "使用记录", R.drawable.ic_nav_history) { onTabSelected(Tab.History) }
            DockItem(active, Tab.Platforms, "支持平台", R.drawable.ic_nav_platforms) { onTabSelected(Tab.Platforms) }
            DockItem(active, Tab.Account, "我的", R.drawable.ic_nav_account) { onTabSelected(Tab.Account) }
        }
        // 导航栏占位，让 dock 底色延伸到系统导航栏下方。
        Box(Modifier.fillMaxWidth().background(Color.White).windowInsetsPadding(WindowInsets.navigationBars))
    }
}

@Composable
private fun RowScope.DockItem(active: Tab, tab: Tab, label: String, @DrawableRes iconRes: Int, onClick: () -> Unit) {
    // The active item is chosen by equality with the current tab; every other item uses the muted
    // colour for both icon and label.
    val c = if (active == tab) Desk.primary else Desk.muted
    // Passing null as the indication removes the tap ripple; the whole column, at full row height,
    // is the touch target.
    Column(
        Modifier.weight(1f).fillMaxHeight().clickable(remember { MutableInteractionSource() }, null, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label doubles as the icon's content description.
        Icon(painterResource(iconRes), label, Modifier.size(26.dp), tint = c)
        Text(label, color = c, maxLines = 1, overflow = TextOverflow.Ellipsis, style = TabLabel)
    }
}

/**
 * The signed-in workbench: the top bar with the menu button over the current tab's screen. The
 * session snapshot and the update model come from the same activity-scoped view models AppRoot holds.
 */
@Composable
private fun Workbench(
    tab: Tab,
    parseSeed: String?,
    toolsVm: ToolsViewModel,
    convertVm: ConvertViewModel,
    markVm: MarkViewModel,
    onTab: (Tab) -> Unit,
    onOpenMenu: () -> Unit,
    onReuse: (String) -> Unit,
    onSeedConsumed: () -> Unit,
) {
    val sessionVm: SessionViewModel = viewModel()
    val updateVm: UpdateViewModel = viewModel()
    val gate by sessionVm.gate.collectAsState()
    // Returns without drawing when the gate is not Ready, which is also what gives TabScreens a
    // non-null session.
    val session = (gate as? Gate.Ready)?.session ?: return
    Column(Modifier.fillMaxSize()) {
        AppRootTopBar(onOpenMenu)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            TabScreens(tab, session, sessionVm, updateVm, toolsVm, convertVm, markVm, parseSeed, onSeedConsumed, onTab, onReuse)
        }
    }
}

/**
 * The tab menu as a sheet over the workbench: MenuScreen's entries; "tools" and "docs" both land on
 * the Tools tab and pick the cloud or docs view, like AppRootContent's menu. A tap outside dismisses.
 */
@Composable
private fun TabMenuSheet(
    toolsVm: ToolsViewModel,
    convertVm: ConvertViewModel,
    markVm: MarkViewModel,
    onPick: (Tab) -> Unit,
    onDismiss: () -> Unit,
) {
    // A full-screen black scrim at 0x66 alpha (about 40%); a tap anywhere on it calls onDismiss.
    Box(
        Modifier.fillMaxSize().background(Color(0x66000000))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty click handler consumes taps on the sheet, so they never fall through to the
        // scrim and dismiss it.
        Box(
            Modifier.fillMaxWidth().fillMaxHeight(0.85f)
                .background(Color.White, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .clickable(remember { MutableInteractionSource() }, null) {},
        ) {
            // Any id from MenuScreen that is not listed below only closes the menu.
            MenuScreen { id ->
                when (id) {
                    "parse" -> onPick(Tab.Parse)
                    "tools", "docs" -> {
                        // For tools and docs, the mark view model is closed and the tools view
                        // model backed out before the convert view is chosen, and only then does
                        // the tab switch; onPick also closes the menu through AppRoot.
                        markVm.close()
                        toolsVm.back()
                        if (id == "docs") convertVm.showDocs() else convertVm.showCloud()
                        onPick(Tab.Tools)
                    }
                    "history" -> onPick(Tab.History)
                    "platforms" -> onPick(Tab.Platforms)
                    "account" -> onPick(Tab.Account)
                    else -> onDismiss()
                }
            }
        }
    }
}
