/*
 * Renders the app-update interface in Compose from the UpdateUi state that UpdateViewModel exposes
 * through its ui flow. UpdateGate collects that state and keeps a resume observer bound. It then
 * shows either the full-screen forced page or the wrapped content. UpdateCard and
 * ForceUpdateScreen both hand the shared controls to UpdateBody, which reads the checking,
 * downloading, progress, info and error fields and sends clicks back to check and
 * downloadOrInstall.
 */
package com.tormeto.shuxi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.tormeto.shuxi.logic.forceUpdateTitle
import com.tormeto.shuxi.logic.updateActionLabel

// App 更新区：检查更新 → 可用则显示更新按钮 → 下载进度。

// 全局强制更新门禁：自愿状态照常渲染 [content]；仅强制更新时用整屏更新页替换它。
@Composable
fun UpdateGate(updates: UpdateViewModel, content: @Composable () -> Unit) {
    // collectAsState recomposes the gate on every new UpdateUi, so a required offer that arrives
    // later swaps the content out at once.
    val ui by updates.ui.collectAsState()
    // This is called before the branch, so the resume observer stays registered whether the
    // content or the forced page is shown.
    InstallPermissionResume(updates)
    // Both a null offer and a non-required offer fall through to content; only an explicit true
    // replaces it.
    if (ui.offer?.required == true) {
        ForceUpdateScreen(updates, ui)
    } else {
        content()
    }
}

// 行内「版本」卡。强制更新由 UpdateGate 的整屏更新页承载。
@Composable
fun UpdateCard(model: UpdateViewModel, ui: UpdateUi) {
    PageCard {
        Text("版本", color = Desk.text, fontWeight = FontWeight.SemiBold)
        UpdateBody(model, ui, showNotes = true)
    }
}

// 强制更新整屏更新页：替换原内容，只放标题、更新说明与更新区正文。
//   · 「检查更新」常驻可见，检查或下载期间置灰，进度/错误就地显示。
@Composable
fun ForceUpdateScreen(model: UpdateViewModel, ui: UpdateUi) {
    val offer = ui.offer
    Scaffold(containerColor = Color.White) { inner ->
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(inner).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(forceUpdateTitle(offer?.version.orEmpty()), color = Desk.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // isNullOrBlank is true for a null offer, so the !! below runs only when offer is
            // non-null and its notes are non-blank.
            if (!offer?.notes.isNullOrBlank()) {
                Text(offer!!.notes, color = Desk.muted, fontSize = 14.sp)
            }
            UpdateBody(model, ui, showNotes = false)
        }
    }
}

// ── 更新区正文（自愿卡与整屏更新页共用）。showNotes 只在自愿卡显示更新说明。──
@Composable
private fun UpdateBody(updates: UpdateViewModel, ui: UpdateUi, showNotes: Boolean) {
    val offer = ui.offer
    Text("当前版本 ${ui.currentName}", color = Desk.muted, fontSize = 14.sp)
    // Notes appear only on the voluntary card. The forced page passes false because it already
    // prints the notes under its title.
    if (showNotes && offer != null && (offer.available || offer.required) && offer.notes.isNotBlank()) {
        Text(offer.notes, color = Desk.muted, fontSize = 14.sp)
    }

    // While a check or download runs, both buttons are disabled, so a second request can't be
    // started from here.
    val busy = ui.checking || ui.downloading
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        DeskGhost(
            if (ui.checking) "请稍候…" else "检查更新",
            onClick = { updates.check(manual = true) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        )
        // The update button depends only on available. A required offer that is not available
        // shows just the check button.
        if (offer?.available == true) {
            DeskButton(
                updateActionLabel(offer.version, ui.apkReady),
                onClick = updates::downloadOrInstall,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            )
        }
    }
    if (ui.downloading) {
        val progress = ui.progress
        // A null progress draws an indeterminate bar; a value draws a determinate bar, which
        // LinearProgressIndicator reads as a fraction from 0 to 1.
        if (progress != null) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth(),
                color = Desk.primary,
                trackColor = Desk.line,
            )
        } else {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Desk.primary, trackColor = Desk.line)
        }
        if (ui.progressText.isNotBlank()) Text(ui.progressText, color = Desk.muted, fontSize = 14.sp)
    }
    // Info and error are checked separately, so both can show at the same time.
    if (ui.info.isNotBlank()) Text(ui.info, color = Desk.ok, fontSize = 14.sp)
    if (ui.error.isNotBlank()) Text(ui.error, color = Desk.danger, fontSize = 14.sp)
}

// 每次回到前台（ON_RESUME）通知 updates.onResume()；lifecycle 或 updates 变化时重新绑定观察者。
@Composable
fun InstallPermissionResume(updates: UpdateViewModel) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keying on lifecycle and updates disposes the old observer and registers a new one when
    // either changes.
    DisposableEffect(lifecycle, updates) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) updates.onResume()
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose stops a replaced lifecycle or view model from still
        // receiving resume events.
        onDispose { lifecycle.removeObserver(observer) }
    }
}
