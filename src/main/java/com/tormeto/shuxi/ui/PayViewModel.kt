/*
 * Drives the pay screen. It loads a catalog of products and channels, keeps the user's picks in
 * one PayUi state flow, creates an order, and then polls the order's status until it is delivered,
 * closed or needs re-login. A session counter goes up on each new order and on closeOrder, which
 * also runs on logout. Each coroutine captures the counter as a ticket and drops its results once
 * the ticket is stale. Two one-shot flows carry the pay link to the UI, and a clock job refreshes
 * the remaining-time text each second while the order is unfinished.
 */
package com.tormeto.shuxi.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tormeto.shuxi.ShuxiApp
import com.tormeto.shuxi.data.ApiException
import com.tormeto.shuxi.logic.PayPicks
import com.tormeto.shuxi.logic.alipayResultNote
import com.tormeto.shuxi.logic.aiProducts
import com.tormeto.shuxi.logic.findChannel
import com.tormeto.shuxi.logic.findProduct
import com.tormeto.shuxi.logic.formatPayRemain
import com.tormeto.shuxi.logic.mergePayOrder
import com.tormeto.shuxi.logic.parserProducts
import com.tormeto.shuxi.logic.shouldLaunchAlipay
import com.tormeto.shuxi.logic.shouldOpenPayPage
import com.tormeto.shuxi.logic.syncPayPicks
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PayViewModel(app: Application) : AndroidViewModel(app) {
    private val graph = (app as ShuxiApp).graph
    private val _ui = MutableStateFlow(PayUi())
    val ui: StateFlow<PayUi> = _ui.asStateFlow()

    /**
     * With extraBufferCapacity 1, tryEmit can hold one link while a collector is busy. There is no
     * replay, so a link emitted with no collector is dropped.
     */
    private val _openUrl = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val openUrl: SharedFlow<String> = _openUrl.asSharedFlow()
    private val _launchAlipay = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val launchAlipay: SharedFlow<String> = _launchAlipay.asSharedFlow()

    private var pollJob: Job? = null
    private var clockJob: Job? = null
    private var session = 0   // 自增世代号：登出 / 重新下单会令旧轮询失效

    init {
        // Each logout event closes the current order, which stops its polling and clears it from
        // the state.
        viewModelScope.launch { graph.events.loggedOut.collect { closeOrder() } }
    }

    fun reload() { viewModelScope.launch { loadCatalog() } }

    fun selectParser(productId: String) = _ui.update {
        // The usage pick follows the parser pick only when the catalog lists that product with
        // billingType "usage" or "addon". Otherwise the previous usageProductId stays. With no
        // catalog loaded, usable is false.
        val usable =
            it.catalog?.products?.any { p ->
                p.productId == productId &&
                    (p.billingType == "usage" || p.billingType == "addon")
            } == true
        it.copy(
            parserProductId = productId,
            usageProductId = if (usable) productId else it.usageProductId,
            error = "",
        )
    }
    fun selectAi(productId: String) = _ui.update { it.copy(aiProductId = productId, error = "") }
    fun selectParserChannel(channel: String) = _ui.update { it.copy(parserChannelId = channel, error = "") }
    fun selectAiChannel(channel: String) = _ui.update { it.copy(aiChannelId = channel, error = "") }

    /** 关窗口：会话作废让进行中的轮询不复活，并清空当前单。 */
    fun closeOrder() {
        session++
        pollJob?.cancel()
        clockJob?.cancel()
        // remain is cleared here because cancelling clockJob stops it at its delay, before it can
        // run its own final reset.
        _ui.update { it.copy(order = null, remain = "", openFailed = false, payNote = "") }
    }

    /** 标记当前单的支付页打开失败。 */
    fun markOpenFailed() = _ui.update { it.copy(openFailed = true) }

    fun clearOpenFailed() = _ui.update { it.copy(openFailed = false) }

    /** 支付宝 App 是否已安装（manifest 的 <queries> 声明了它的包名）。 */
    fun alipayInstalled(): Boolean =
        runCatching { getApplication<Application>().packageManager.getPackageInfo(AlipayClient.PACKAGE, 0) }.isSuccess

    fun onAlipayResult(status: String) = _ui.update {
        it.copy(payNote = alipayResultNote(status))
    }

    /**
     * 补开支付：把当前单的支付链接再发一次。
     * 跳转结果不作成败依据——成败以服务端轮询为准。
     */
    fun openCurrent() {
        val order = _ui.value.order ?: return
        if (order.payUrl.isBlank()) return
        // An old Alipay result note is cleared before the link is sent again, so it does not
        // describe the new attempt.
        _ui.update { it.copy(payNote = "") }
        (if (shouldLaunchAlipay(order)) _launchAlipay else _openUrl).tryEmit(order.payUrl)
    }

    fun startPay(target: String) {
        val ui = _ui.value
        val catalog = ui.catalog
        // For "parser" or "ai", a missing catalog makes startPay return silently with no error
        // set. Any other target gives a null product and shows the selection error.
        val product = when (target) {
            "parser" -> findProduct(parserProducts(catalog ?: return), ui.parserProductId)
            "ai" -> findProduct(aiProducts(catalog ?: return), ui.aiProductId)
            else -> null
        }
        // Any target other than "parser" uses the AI channel pick.
        val channel = findChannel(
            catalog?.channels.orEmpty(),
            if (target == "parser") ui.parserChannelId else ui.aiChannelId,
        )
        // A disabled channel with a non-blank reason shows that reason. Every other failure shows
        // the generic prompt to pick a plan and a payment method.
        if (product == null || channel == null || !channel.enabled) {
            val reason = channel?.reason
            _ui.update {
                it.copy(
                    error = reason?.takeIf { r -> r.isNotBlank() } ?: "请选择套餐和支付方式",
                    info = "",
                )
            }
            return
        }

        // Bumping the session here invalidates the previous order's poll loop and any create
        // request still in flight. ticket keeps the new value.
        session++
        pollJob?.cancel()
        val ticket = session

        viewModelScope.launch {
            _ui.update { it.copy(paying = target, error = "", info = "") }
            try {
                val order = graph.account.createPayOrder(product.productId, channel.channel)
                // If closeOrder or another startPay ran during the request, this order is
                // discarded without touching the state.
                if (ticket != session) return@launch
                _ui.update { it.copy(order = order, openFailed = false, payNote = "") }
                watchRemain()
                // Each flow emits only when its own predicate on the order holds.
                if (shouldLaunchAlipay(order)) _launchAlipay.tryEmit(order.payUrl)
                if (shouldOpenPayPage(order)) _openUrl.tryEmit(order.payUrl)
                poll(order.outTradeNo, ticket)
            } catch (e: ApiException) {
                if (ticket == session) {
                    _ui.update { it.copy(error = e.message ?: "创建订单失败，请稍后再试") }
                }
            } finally {
                // Only the current session clears paying, so a stale request never clears the
                // busy flag of a newer one.
                if (ticket == session) _ui.update { it.copy(paying = "") }
            }
        }
    }

    // ---- internals ----
    private suspend fun loadCatalog() {
        try {
            val catalog = graph.account.payCatalog()
            _ui.update { ud ->
                val picks = syncPayPicks(catalog, ud.picks())
                ud.copy(
                    loading = false,
                    catalog = catalog,
                    hint = "",
                    parserProductId = picks.parserProductId,
                    usageProductId = picks.usageProductId,
                    aiProductId = picks.aiProductId,
                    parserChannelId = picks.parserChannelId,
                    aiChannelId = picks.aiChannelId,
                )
            }
        } catch (e: ApiException) {
            // Only ApiException is caught. On failure the earlier catalog stays and only the hint
            // changes.
            _ui.update { it.copy(loading = false, hint = e.message ?: "套餐加载失败，请稍后重试") }
        }
    }

    /** 轮询走独立的简单定时循环（语义：上一次结束 2.5s 后再拉；非终态和一般失败都接着拉，需重新登录时停止）。 */
    private fun poll(outTradeNo: String, ticket: Int) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            // The delay counts from the end of each fetch. For example, with 0.5s requests,
            // fetches start at 2.5s, 5.5s and 8.5s after the loop begins.
            delay(2500)
            while (ticket == session) {
                try {
                    val fresh = graph.account.payOrder(outTradeNo)
                    // The session is checked again after the network call, because closeOrder or a
                    // new order can run while the call is suspended.
                    if (ticket != session) break
                    _ui.update { it.copy(order = mergePayOrder(it.order, fresh)) }
                    when (fresh.status) {
                        "delivered" -> {
                            _ui.update { it.copy(info = "支付成功，次数已到账", error = "") }
                            clockJob?.cancel()
                            // 先刷额度，再重载套餐
                            val refreshedQuota = runCatching { graph.open.quota() }.getOrNull()
                            if (refreshedQuota != null) graph.events.quotaChanged.emit(refreshedQuota)
                            loadCatalog()
                            break
                        }
                        "closed" -> {
                            val remark = fresh.remark.takeIf { r -> r.isNotBlank() } ?: "订单已关闭，请重新下单"
                            _ui.update { it.copy(error = remark) }
                            clockJob?.cancel()
                            break
                        }
                        else -> {}
                    }
                } catch (e: ApiException) {
                    val msg = e.message ?: ""
                    // Only an error whose message asks for re-login stops the loop. Other
                    // ApiExceptions are ignored, and polling retries after the delay.
                    if (msg.contains("重新登录")) {
                        _ui.update { it.copy(error = msg) }
                        break
                    }
                }
                delay(2500)
            }
        }
    }

    private fun watchRemain() {
        clockJob?.cancel()
        clockJob = viewModelScope.launch {
            while (true) {
                // The order is read fresh from the state each tick, so statuses merged in by poll
                // end the countdown. A null order, after closeOrder, ends it too.
                val order = _ui.value.order ?: break
                if (order.status == "delivered" || order.status == "paid" || order.status == "closed") break
                _ui.update { it.copy(remain = formatPayRemain(order.expireAt)) }
                delay(1000)
            }
            // This reset runs only after a break, not when the job is cancelled.
            _ui.update { it.copy(remain = "") }
        }
    }

    /**
     * Packs the five current picks so syncPayPicks can reconcile them against a freshly loaded
     * catalog.
     */
    private fun PayUi.picks() = PayPicks(
        parserProductId, usageProductId, aiProductId, parserChannelId, aiChannelId,
    )
}
