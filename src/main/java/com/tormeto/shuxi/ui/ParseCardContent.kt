/*
 * Builds the body of the parse card: a heading, an account quota panel when the session has quota,
 * any session warning, a multi-line input, start and paste-and-start buttons, an optional
 * load-more button and a progress marquee. Every edit and action goes to ParseViewModel, while
 * everything shown is read from ui.value, so each change to the ParseUi State recomposes the card.
 * QuotaPanel shows the quota as a brief line above a detail line.
 */
package com.tormeto.shuxi.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tormeto.shuxi.logic.extractShareUrls
import com.tormeto.shuxi.logic.quotaBrief
import com.tormeto.shuxi.logic.quotaDetail
import com.tormeto.shuxi.model.QuotaInfo
import com.tormeto.shuxi.model.SessionSnapshot

/**
 * Invoked with PageCard's ColumnScope so it can serve as PageCard content. Reading ui.value during
 * composition recomposes it whenever the State changes.
 */
internal class ParseCardContent(
    private val session: SessionSnapshot,
    private val model: ParseViewModel,
    private val ui: State<ParseUi>,
    private val clipboard: ClipboardManager,
) {
    @Composable
    operator fun invoke(pageCard: ColumnScope) {
        with(pageCard) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("提取无水印素材", color = Desk.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text("粘贴分享链接或口令。一次最多 10 条。", color = Desk.muted, fontSize = 14.sp)
            }

            val quota = session.quota
            // The quota panel appears only when the session carries quota info; with null quota
            // the card goes straight from the heading to the warning and the input.
            if (quota != null) {
                Surface(
                    color = Desk.soft,
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, Desk.line),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    QuotaPanel(session, quota)
                }
            }

            // A warning that is empty or only whitespace shows nothing.
            if (session.warning.isNotBlank()) {
                Text(session.warning, color = Desk.danger, fontSize = 14.sp)
            }

            // The field has an empty label and shows ui.value.input, sending each edit to
            // setInput, so the text lives in the view model's state rather than in local state.
            DeskField(
                "",
                ui.value.input,
                model::setInput,
                placeholder = "粘贴分享链接或整段口令，每行一条",
                singleLine = false,
                minLines = 4
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                // While loading, the label changes and the button is disabled, so start can't be
                // called again until the run ends; the paste button below follows the same rule.
                DeskButton(
                    if (ui.value.loading) "提取中…" else "开始提取",
                    model::start,
                    enabled = !ui.value.loading,
                    modifier = Modifier.weight(1f)
                )
                DeskGhost(
                    "粘贴并开始",
                    {
                        // Start right away only when the clipboard holds share links; otherwise just fill the field.
                        val raw = clipboard.getText()?.text.orEmpty()
                        val parsed = extractShareUrls(raw)
                        if (parsed.urls.isEmpty()) {
                            model.setInput(raw)
                        } else {
                            // Only the extracted URLs, one per line, replace the field, so the
                            // rest of the pasted text is dropped; for example, a message with two
                            // links becomes two lines.
                            model.setInput(parsed.urls.joinToString("\n"))
                            // setInput runs first, so the input is already updated when start is
                            // called.
                            model.start()
                        }
                    },
                    enabled = !ui.value.loading,
                    modifier = Modifier.weight(1f)
                )
            }

            // Load more shows only when the last result has hasMore set and a non-blank
            // nextCursor; it calls start with "more" and that cursor in place of the default
            // arguments.
            ui.value.result?.takeIf { it.hasMore && it.nextCursor.isNotBlank() }?.let { r ->
                DeskGhost(
                    "加载更多",
                    { model.start("more", r.nextCursor) },
                    enabled = !ui.value.loading,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            if (ui.value.loading) {
                // A blank progress string falls back to a generic label, and the same raw string
                // is also passed to progressRatio to get the bar's ratio.
                DeskMarquee(ui.value.progress.ifBlank { "正在提取…" }, progressRatio(ui.value.progress))
            }

        }
    }
}

/** 账户余量：简短一行加详情。 */
@Composable
internal fun QuotaPanel(session: SessionSnapshot, quota: QuotaInfo) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(quotaBrief(quota), color = Desk.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(quotaDetail(quota), color = Desk.muted, fontSize = 12.sp)
    }
}
