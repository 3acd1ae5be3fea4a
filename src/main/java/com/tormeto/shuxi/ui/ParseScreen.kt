package com.tormeto.shuxi.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tormeto.shuxi.logic.collectItems
import com.tormeto.shuxi.logic.extractShareUrls
import com.tormeto.shuxi.model.MediaItem
import com.tormeto.shuxi.model.SessionSnapshot

@Composable
fun ParseScreen(session: SessionSnapshot, seed: String?, onSeedConsumed: () -> Unit, model: ParseViewModel = viewModel()) {
    val ui by model.ui.collectAsState()
    val saves by model.saves.collectAsState()
    var selectedItem by remember { mutableStateOf<MediaItem?>(null) }
    val clipboard = LocalClipboardManager.current
    // The permission result is ignored, so saving goes ahead whether or not notifications are
    // granted.
    val notificationPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { }
    // Keyed on seed, so the effect reruns only when a new seed arrives. A null seed does nothing.
    LaunchedEffect(seed) {
        if (seed == null) return@LaunchedEffect
        // The seed is marked consumed before any parsing, so the caller can clear it and the same
        // text is not handled twice.
        onSeedConsumed()
        val extracted = extractShareUrls(seed)
        // If no share URL is found, the raw text only fills the input and nothing starts. Found
        // URLs replace it, one per line, and extraction starts at once.
        if (extracted.urls.isEmpty()) {
            model.setInput(seed)
        } else {
            model.setInput(extracted.urls.joinToString("\n"))
            model.start()
        }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("会话", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text("ID ${session.screenId}", style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        TextField(
                            value = ui.input,
                            onValueChange = model::setInput,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !ui.loading,
                            placeholder = { Text("示例：https://v.douyin.com/xxxxxx/") },
                            minLines = 3,
                            maxLines = 6,
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { model.setInput(""); model.clear() }) { Text("清空") }
                        // Null clipboard text leaves the input unchanged.
                        IconButton(onClick = { clipboard.getText()?.text?.let(model::setInput) }) { Icon(Icons.Rounded.ContentPaste, "粘贴") }
                        if (ui.loading) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.width(22.dp).height(22.dp))
                        Button(
                            onClick = { model.start() },
                            enabled = !ui.loading,
                            modifier = Modifier.weight(1f),
                        ) { Text("提取") }
                    }
                }
            }
        }
        // Info and progress cards are hidden while loading. Errors at 111 stay visible even then.
        if (ui.info.isNotBlank() && !ui.loading) {
            item { FlashCard(ui.info, isError = false) }
        }
        if (ui.progress.isNotBlank() && !ui.loading) {
            item { FlashCard(ui.progress, isError = false) }
        }
        if (ui.error.isNotBlank()) item { FlashCard(ui.error, isError = true) }
        items(ui.batch.size) { index ->
            val row = ui.batch[index]
            ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(row.input, maxLines = 2)
                    Text(batchStatus(row), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Only rows with a normalized result get a button. It replaces the input with
                    // that value and runs a fresh extraction. A "choice" row gets the label for
                    // extracting the whole set.
                    row.result?.normalized?.let { value ->
                        TextButton(onClick = {
                            model.updateInput(value)
                            model.start()
                        }) { Text(if (row.status == "choice") "提取全部" else "提取") }
                    }
                }
            }
        }
        ui.result?.let { result ->
            if (result.requiresChoice) {
                item { ChoiceCard(result, { model.choose(it) }, { model.chooseAll() }) }
            } else if (collectItems(result, ui.qualityIndex).isNotEmpty() || result.texts.any(String::isNotBlank)) {
                item {
                    // This recomputes the same list as the check above. When it is empty, the card
                    // falls back to showing the non-blank texts.
                    val items = collectItems(result, ui.qualityIndex)
                    if (items.isEmpty()) {
                        TextsCard(result.texts, model)
                    } else {
                        ResultCard(
                            result = result,
                            items = items,
                            playToken = result.playToken,
                            foreignDownload = result.foreignDownload,
                            qualityIndex = ui.qualityIndex,
                            onQuality = model::setQuality,
                            onSave = {
                                model.saveOne(it)
                                ensureNotify(notificationPermission)
                            },
                            onSaveAll = {
                                model.saveAll()
                                ensureNotify(notificationPermission)
                            },
                            onPlay = { selectedItem = it },
                            onCopy = { clipboard.setText(AnnotatedString(it)) },
                        )
                    }
                }
            }
        }
        if (saves.isNotEmpty()) {
            item {
                ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("保存", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        saves.forEach { progress ->
                            Text(
                                "${progress.message} ${progress.percent?.let { "$it%" }.orEmpty()}",
                                style = MaterialTheme.typography.bodySmall,
                                color = if (progress.done) Color(0xFF16A34A) else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }
    // The dialog shows while an item is selected and is dismissed by clearing that selection. With
    // no result, an empty play token and false are passed.
    selectedItem?.let { item -> PlayerDialog(item, ui.result?.playToken.orEmpty(), ui.result?.foreignDownload == true) { selectedItem = null } }
}

private fun ensureNotify(launcher: ManagedActivityResultLauncher<String, Boolean>) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
    // request.
    if (Build.VERSION.SDK_INT >= 33) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
}

/**
 * Any status other than the four listed counts as finished. It shows a file count only when the
 * count is positive. A failed row with a blank error gets a generic failure message.
 */
private fun batchStatus(row: BatchRow): String =
    when (row.status) {
        "failed" -> row.error.ifBlank { "提取失败" }
        "choice" -> "这是合集，可以提取全部"
        "pending" -> "等待中"
        "running" -> "提取中"
        else -> if (row.count > 0) "已提取 ${row.count} 个文件" else "提取完成"
    }
