/*
 * Builds the screen for adding a text or image watermark to a picture, using the state held by
 * MarkViewModel. Two system document pickers supply the base image and an optional watermark
 * image. Every edit to the text, colour or opacity goes straight to a model setter. The screen
 * shows whatever state the model holds, including a preview bitmap and info or error messages.
 * Saving is left to model.save, and the saving flag in the state locks the controls while it runs.
 */
package com.tormeto.shuxi.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tormeto.shuxi.logic.markSwatches

/**
 * MIME filter passed to both OpenDocument launchers, so the picker offers only JPEG, PNG and WebP
 * files.
 */
private val markMimes = arrayOf("image/jpeg", "image/png", "image/webp")

/**
 * 图片加水印界面：选择图片和水印图，设置水印文字、颜色与透明度后保存。
 */
@Composable
fun MarkDetail(model: MarkViewModel) {
    // Every field below is read through ui.value rather than a local copy, so each read sees the
    // model's current state.
    val ui = model.ui

    // A cancelled picker delivers a null uri, which is ignored, so the current image stays
    // selected.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.setImage(uri)
    }
    // A separate launcher is needed so its result is routed to setMark instead of setImage.
    val pickMark = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.setMark(uri)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Every button and the slider are disabled while saving; the text and colour fields stay
        // editable, since save() has already read their values.
        DeskGhost("返回", model::close, enabled = !ui.value.saving)
        Text("图片加水印", color = Desk.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text("给图片加上文字或图片水印。", color = Desk.muted, fontSize = 14.sp, lineHeight = 22.sp)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            DeskGhost("选择图片", { pick.launch(markMimes) }, enabled = !ui.value.saving)
            DeskGhost("选择水印图", { pickMark.launch(markMimes) }, enabled = !ui.value.saving)
        }
        // A blank imageName means no image is loaded yet, which also keeps the save button
        // disabled.
        if (ui.value.imageName.isNotBlank()) Text(ui.value.imageName, color = Desk.text)
        if (ui.value.markName.isNotBlank()) {
            Text(ui.value.markName, color = Desk.text)
            // The clear button appears only while a watermark image is loaded, that is, while
            // markName is non-blank.
            DeskGhost("清除水印图", model::clearMark, enabled = !ui.value.saving)
        }

        DeskField("水印文字", ui.value.text, model::setText, placeholder = "仅供本人使用")

        Text("颜色", color = Desk.muted)
        // The label is empty because the "颜色" text above serves as its label; whatever is typed
        // goes to setColor as it stands.
        DeskField("", ui.value.colorHex, model::setColor, placeholder = "#ffffff")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each swatch is a (hex, label) pair. It is highlighted when its hex equals the
            // current colour ignoring case, so "#FFFFFF" highlights a "#ffffff" swatch.
            markSwatches.forEach { (hex, label) ->
                DeskGhost(
                    text = label,
                    primary = ui.value.colorHex.equals(hex, ignoreCase = true),
                    enabled = !ui.value.saving,
                    onClick = { model.setColor(hex) },
                )
            }
        }

        Text("透明度 ${ui.value.opacity}", color = Desk.muted)
        // The slider's float is truncated by toInt, so a drag to 37.8 sets 37. The slider itself
        // can only send values from 10 to 90.
        Slider(
            value = ui.value.opacity.toFloat(),
            onValueChange = { model.setOpacity(it.toInt()) },
            valueRange = 10f..90f,
            enabled = !ui.value.saving,
            colors = SliderDefaults.colors(
                thumbColor = Desk.primary,
                activeTrackColor = Desk.primary,
                inactiveTrackColor = Desk.line,
            ),
        )

        // The preview is skipped when it is null or its bitmap has been recycled, since drawing a
        // recycled Bitmap throws.
        ui.value.preview?.takeIf { !it.isRecycled }?.let { bitmap ->
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "加水印预览",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Desk.soft),
            )
        }

        // Saving needs a chosen image and no save in progress; the label switches to a progress
        // text while saving.
        DeskButton(
            text = if (ui.value.saving) "正在保存…" else "保存图片",
            onClick = model::save,
            enabled = ui.value.imageName.isNotBlank() && !ui.value.saving,
            modifier = Modifier.fillMaxWidth(),
        )
        // Info and error messages are each shown only when non-blank.
        if (ui.value.info.isNotBlank()) Text(ui.value.info, color = Desk.ok)
        if (ui.value.error.isNotBlank()) Text(ui.value.error, color = Desk.danger)
    }
}
