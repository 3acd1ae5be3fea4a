/*
 * Holds the sign-in gate as a StateFlow that starts at Loading and moves to SignedOut or Ready,
 * and passes the registration calls through to the graph's account service. On creation it
 * subscribes to logged-out and quota events, then calls refresh, which checks the stored open
 * token by fetching quota. login gets an access token, exchanges it for an open token, checks that
 * key with a quota call, saves both and builds the Ready snapshot. logout, a logged-out event and
 * an unauthorized reply each clear the store before setting SignedOut.
 */
package com.tormeto.shuxi.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tormeto.shuxi.ShuxiApp
import com.tormeto.shuxi.data.ApiException
import com.tormeto.shuxi.logic.maskToken
import com.tormeto.shuxi.model.CaptchaInfo
import com.tormeto.shuxi.model.SessionSnapshot
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** View model that owns the session Gate state. */
class SessionViewModel(app: Application) : AndroidViewModel(app) {

    private val graph = (app as ShuxiApp).graph
    /**
     * Starts at Loading so the UI waits until the first refresh resolves.
     */
    private val _gate = MutableStateFlow<Gate>(Gate.Loading)
    val gate: StateFlow<Gate> = _gate.asStateFlow()

    init {
        viewModelScope.launch {
            graph.events.loggedOut.collect {
                graph.store.clear()
                _gate.value = Gate.SignedOut
            }
        }
        viewModelScope.launch {
            // Updates go through updateSession, so quota events arriving while Loading or
            // SignedOut are dropped, and the warning text is reset on each update.
            graph.events.quotaChanged.collect { q ->
                updateSession { it.copy(quota = q, warning = "") }
            }
        }
        // Runs after both collectors are launched.
        refresh()
    }

    /** Verify the stored token against the API; routes to Ready or SignedOut. */
    fun refresh() {
        viewModelScope.launch {
            val token = graph.store.openToken()
            // A missing or blank token sets SignedOut without clearing the store.
            if (token.isNullOrBlank()) {
                _gate.value = Gate.SignedOut
                return@launch
            }
            try {
                val quota = graph.open.quota()
                // A channels failure only leaves channels null, while a quota ApiException falls
                // through to the catch below.
                val channels = runCatching { graph.open.channels() }.getOrNull()
                _gate.value = Gate.Ready(SessionSnapshot(maskToken(token), quota, channels))
            } catch (e: ApiException) {
                // Only an unauthorized reply discards stored credentials; other API errors keep
                // the token and show a Ready state with null quota and channels.
                if (e.unauthorized) {
                    graph.store.clear()
                    _gate.value = Gate.SignedOut
                } else {
                    // Service error: stay on the session route and show the message.
                    _gate.value = Gate.Ready(SessionSnapshot(maskToken(token), null, null, e.message ?: "服务暂时无法连接，请稍后再试"))
                }
            }
        }
    }

    suspend fun captcha(): CaptchaInfo = graph.account.captcha()

    /** Whether self-serve registration is enabled; any failure counts as enabled. */
    suspend fun registerOptions(): Boolean = try {
        graph.account.registerOptions()
    } catch (e: Throwable) {
        true
    }

    suspend fun checkRegister(email: String, captcha: String, captchaId: String) {
        graph.account.checkRegister(email, captcha, captchaId)
    }

    suspend fun sendEmailCode(email: String, captcha: String, captchaId: String) {
        graph.account.sendEmailCode(email, captcha, captchaId)
    }

    suspend fun register(email: String, password: String, nickName: String, emailCode: String) {
        graph.account.register(email, password, nickName, emailCode)
    }

    /**
     * Password login, exchange the access token for an open token, validate and
     * store it, then load quota and channels into the Ready state.
     */
    suspend fun login(email: String, password: String, captcha: String, captchaId: String) {
        // For example, "a@b" with a five-character password is rejected before any network call.
        if ("@" !in email || password.length < 6) throw ApiException("请填写邮箱和密码")
        val access = graph.account.login(email, password, captcha, captchaId)
        val key = graph.account.openToken(access)
        // If this check throws, nothing is saved and the gate keeps its current value.
        graph.open.quota(key) // server-side validation of the new token
        graph.store.save(access, key)
        // Fetched again after saving; a failure here leaves quota null instead of failing the
        // login.
        val quota = runCatching { graph.open.quota() }.getOrNull()
        val channels = runCatching { graph.open.channels() }.getOrNull()
        _gate.value = Gate.Ready(SessionSnapshot(maskToken(key), quota, channels))
    }

    fun logout() {
        graph.store.clear()
        _gate.value = Gate.SignedOut
    }

    /**
     * Returns an empty string when no token is stored.
     */
    fun token(): String = graph.store.openToken().orEmpty()

    fun updateSession(block: (SessionSnapshot) -> SessionSnapshot) {
        // Does nothing unless the gate is Ready.
        val ready = _gate.value as? Gate.Ready ?: return
        _gate.value = Gate.Ready(block(ready.session))
    }
}
