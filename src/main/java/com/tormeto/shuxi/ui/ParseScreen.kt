/*
 * Drives a share-link parse flow through ParseViewModel and shows its state as one lazy list of
 * cards. An incoming seed string is used once. If it holds share URLs, they become the input and
 * parsing starts; if not, the raw text is only placed in the input. Below the input card come the
 * info, progress and error notices, the batch rows, then either a collection choice card or the
 * result pane with save actions, and finally the save progress. Each save also asks for
 * notification permission where the platform requires it.
 */
package com.tormeto.shuxi.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tormeto.shuxi.logic.collectItems
import com.tormeto.shuxi.logic.extractShareUrls
import com.tormeto.shuxi.model.MediaItem
import com.tormeto.shuxi.model.ParseResult
import com.tormeto.shuxi.model.SessionSnapshot

@Composable
fun ParseScreen(session: SessionSnapshot, seed: String?, onSeedConsumed: () -> Unit, model: ParseViewModel = viewModel()) {
    // The State object itself is handed to the item helpers so they can read the current value;
    // the delegated ui below drives this screen's own conditions.
    val uiState = model.ui.collectAsState()
    val ui by uiState
    val saves by model.saves.collectAsState()
    var selectedItem by remember { mutableStateOf<MediaItem?>(null) }
    val clipboard = LocalClipboardManager.current
    // The permission result is ignored, so saving goes ahead whether or not the user grants it.
    val notificationPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { }
    // Keyed on seed, so it reruns only when a new seed arrives. onSeedConsumed is called before
    // parsing so the caller can clear the seed. For example, text holding two links becomes those
    // two URLs, one per line, and parsing starts at once.
    LaunchedEffect(seed) {
        if (seed == null) return@LaunchedEffect
        onSeedConsumed()
        val extracted = extractShareUrls(seed)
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
        // ParseCardItem returns something that is invoked here with the list's item scope.
        item { ParseCardItem(session, model, uiState, clipboard)(this) }
        // Info and progress cards are hidden while loading. Errors stay visible even then.
        if (ui.info.isNotBlank() && !ui.loading) {
            item { ParseInfoItem(uiState)(this) }
        }
        if (ui.progress.isNotBlank() && !ui.loading) {
            item { ParseProgressItem(uiState)(this) }
        }
        if (ui.error.isNotBlank()) item { ParseErrorItem(uiState) }
        // Each row gets only its index and reads its data from uiState.
        items(ui.batch.size) { index ->
            BatchItem(index, uiState, model)
        }
        ui.result?.let { result ->
            if (result.requiresChoice) {
                // For a collection, choosing the card restarts parsing with the mode forced to
                // "all".
                item { ChoiceCard(result) { model.start(modeOverride = "all") } }
            } else if (collectItems(result, ui.qualityIndex).isNotEmpty() || result.texts.any(String::isNotBlank)) {
                item {
                    // This recomputes the same list as the check above. When it is empty, the pane
                    // shows only the non-blank texts and there is nothing to save.
                    val items = collectItems(result, ui.qualityIndex)
                    PageCard {
                        ResultPane(
                            result = result,
                            selectedQuality = ui.qualityIndex,
                            onQuality = model::setQuality,
                            onPreview = { selectedItem = it },
                            onSave = { item, index ->
                                model.save(item, index)
                                ensureNotify(notificationPermission)
                            },
                            onCopy = { clipboard.setText(AnnotatedString(it)) },
                        )
                        if (items.isNotEmpty()) {
                            DeskGhost("全部保存", {
                                model.saveSelected()
                                ensureNotify(notificationPermission)
                            }, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
        // Done saves are shown in green and the rest in the muted colour.
        if (saves.isNotEmpty()) {
            item {
                ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("保存", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        saves.forEach { progress ->
                            Text(
                                "${progress.title} ${progress.text}",
                                style = MaterialTheme.typography.bodySmall,
                                color = if (progress.done) Color(0xFF16A34A) else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }
    // The dialog stays open while selectedItem is set, and its dismiss callback clears it. Without
    // a result the play token is empty and foreign download is false.
    selectedItem?.let { item -> PlayerDialog(item, ui.result?.playToken.orEmpty(), ui.result?.foreignDownload == true) { selectedItem = null } }
}

/**
 * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU) on, so older versions
 * make no request.
 */
internal fun ensureNotify(launcher: ManagedActivityResultLauncher<String, Boolean>) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
}

/**
 * Any status not listed here, treated as finished, shows the count: 3 gives "已提取 3 个文件" and 0
 * gives "提取完成". A failed row with a blank error falls back to "提取失败".
 */
internal fun batchStatus(row: BatchRow): String =
    when (row.status) {
        "failed" -> row.error.ifBlank { "提取失败" }
        "choice" -> "这是合集，可以提取全部"
        "pending" -> "等待中"
        "running" -> "提取中"
        else -> if (row.count > 0) "已提取 ${row.count} 个文件" else "提取完成"
    }

/** 合集需要先选范围：目前只提供「提取全部」。 */
@Composable
private fun ChoiceCard(result: ParseResult, onChooseAll: () -> Unit) {
    // A blank title falls back to "合集", and the count line appears only when pageCount is above
    // zero.
    PageCard {
        Text(result.title.ifBlank { "合集" }, color = Desk.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        if (result.pageCount > 0) Text("共 ${result.pageCount} 条内容", color = Desk.muted, fontSize = 14.sp)
        DeskButton("提取全部", onChooseAll, modifier = Modifier.fillMaxWidth())
    }
}
