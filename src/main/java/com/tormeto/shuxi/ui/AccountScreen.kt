/*
 * Compose screen for the signed-in account: a token masked until revealed, copy and quota text,
 * then update, payment, refresh and logout controls. SessionViewModel supplies the full token,
 * refresh and logout, while the ui flows of PayViewModel and UpdateViewModel are collected as
 * Compose state. Two effects collect PayViewModel's openUrl and launchAlipay flows, hand each URL
 * to openPayUrl or payWithAlipay, and report the outcome back to the view model. Logging out
 * closes the pay order before ending the session.
 */
package com.tormeto.shuxi.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tormeto.shuxi.logic.quotaDetail
import com.tormeto.shuxi.model.SessionSnapshot

@Composable
fun AccountScreen(
    session: SessionViewModel,
    snapshot: SessionSnapshot,
    pay: PayViewModel = viewModel(),
    updates: UpdateViewModel,
) {
    // Held with remember, so these survive recomposition only. Once copied is set, the
    // confirmation stays shown while the screen remains composed.
    var visible by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    val cb = LocalClipboardManager.current
    val ctx = LocalContext.current
    val payUi by pay.ui.collectAsState()
    val updateUi by updates.ui.collectAsState()

    // Keyed on the masked token, so pay data reloads on first composition and again whenever the
    // masked token changes.
    LaunchedEffect(snapshot.maskedToken) { pay.reload() }
    // Keyed on the pay instance, so this collector starts once and lives until the view model
    // changes or the screen leaves composition. The Boolean from openPayUrl decides whether the
    // failed flag is cleared or set.
    LaunchedEffect(pay) {
        pay.openUrl.collect { url ->
            if (openPayUrl(ctx, url)) pay.clearOpenFailed() else pay.markOpenFailed()
        }
    }
    // Collects launchAlipay URLs under the same pay-instance key as the openUrl collector.
    LaunchedEffect(pay) {
        pay.launchAlipay.collect { url ->
            if (pay.alipayInstalled()) {
                // The "app" order string goes to the Alipay SDK; "" means it could not be started.
                val status = payWithAlipay(ctx, url)
                if (status.isEmpty()) pay.markOpenFailed() else pay.onAlipayResult(status)
            } else {
                // Without Alipay installed, the download page opens instead and no failure is
                // marked. runCatching swallows any exception from startActivity, such as when no
                // app can handle the link.
                runCatching {
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(AlipayClient.alipayDownloadUrl)),
                    )
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("我的账户", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = Desk.text)
        Text("解析次数和 AI 额度分开计算。解析可以按次买，也可以包月或包年。", fontSize = 14.sp, color = Desk.muted)

        PageCard {
            Text("当前账户", fontWeight = FontWeight.SemiBold, color = Desk.text)

            // Lets the user select the shown token text by hand, in addition to the copy button.
            SelectionContainer {
                Text(
                    text = if (visible) session.token() else snapshot.maskedToken,
                    fontFamily = FontFamily.Monospace,
                    color = Desk.text,
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons stay disabled while the masked token is blank.
                DeskGhost(
                    if (visible) "隐藏" else "显示",
                    { visible = !visible },
                    enabled = snapshot.maskedToken.isNotBlank(),
                )
                DeskGhost(
                    "复制",
                    {
                        // Copies the full token from the session whether or not it is currently
                        // revealed. A blank token leaves the clipboard and the copied flag
                        // untouched.
                        val t = session.token()
                        if (t.isNotBlank()) {
                            cb.setText(AnnotatedString(t))
                            copied = true
                        }
                    },
                    enabled = snapshot.maskedToken.isNotBlank(),
                )
            }
            if (copied) Text("Token 已复制", color = Desk.ok, fontSize = 14.sp)

            // The quota line appears only when the snapshot carries quota data.
            snapshot.quota?.let { Text(quotaDetail(it), color = Desk.muted, fontSize = 13.sp) }
        }

        UpdateCard(updates, updateUi)
        if (snapshot.warning.isNotBlank()) Text(snapshot.warning, color = Desk.danger, fontSize = 14.sp)

        PayPanels(payUi, pay)

        DeskGhost("刷新账户", { session.refresh() }, modifier = Modifier.fillMaxWidth())
        // In a single click, the pay order is closed first and then the session logs out.
        DeskGhost(
            "退出登录",
            { pay.closeOrder(); session.logout() },
            modifier = Modifier.fillMaxWidth(),
            danger = true,
        )
    }
}
