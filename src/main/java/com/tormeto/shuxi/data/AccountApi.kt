/*
 * Calls the account service: captcha, registration, login, open-token lookup and plan payment.
 * Every public method moves to Dispatchers.IO and ends in call, which unwraps a code/msg/data
 * envelope into the data object or throws ApiException. Pay methods go through authed, which needs
 * an account JWT already held by SessionStore.
 */
package com.tormeto.shuxi.data

import com.tormeto.shuxi.logic.safeTradeNo
import com.tormeto.shuxi.model.CaptchaInfo
import com.tormeto.shuxi.model.PayCatalog
import com.tormeto.shuxi.model.PayOrder
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AccountApi(
    private val http: OkHttpClient,
    private val store: SessionStore
) {
    suspend fun captcha(): CaptchaInfo = withContext(Dispatchers.IO) {
        // The captcha request carries an empty JSON body; the result comes from parseCaptcha.
        parseCaptcha(call("POST", "/base/captcha", jwt = null, body = JSONObject()))
    }

    /**
     * If the server omits whitelistEnabled, this reports true.
     */
    suspend fun registerOptions(): Boolean = withContext(Dispatchers.IO) {
        call("GET", "/base/openRegister/options", jwt = null, body = null)
            .optBoolean("whitelistEnabled", true)
    }

    suspend fun checkRegister(email: String, captcha: String, captchaId: String): JSONObject = withContext(Dispatchers.IO) {
        call("POST", "/base/openRegister/check", jwt = null, body = JSONObject()
            .put("email", email)
            .put("captcha", captcha)
            .put("captchaId", captchaId))
    }

    suspend fun sendEmailCode(email: String, captcha: String, captchaId: String): JSONObject = withContext(Dispatchers.IO) {
        call("POST", "/base/openRegister/emailCode", jwt = null, body = JSONObject()
            .put("email", email)
            .put("captcha", captcha)
            .put("captchaId", captchaId))
    }

    /**
     * A blank nickname is replaced by the email before sending.
     */
    suspend fun register(email: String, password: String, nickName: String, emailCode: String): JSONObject = withContext(Dispatchers.IO) {
        call("POST", "/base/openRegister", jwt = null, body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("nickName", nickName.ifBlank { email })
            .put("emailCode", emailCode)
            .put("source", "android"))
    }

    suspend fun login(email: String, password: String, captcha: String, captchaId: String): String = withContext(Dispatchers.IO) {
        val data = call("POST", "/base/login", jwt = null, body = JSONObject()
            .put("username", email)
            .put("password", password)
            .put("captcha", captcha)
            .put("captchaId", captchaId))
        // A missing or blank token becomes an ApiException, so callers never receive an empty
        // string.
        data.optString("token").ifBlank { throw ApiException("登录未完成，请重试") }
    }

    suspend fun openToken(jwt: String): String = withContext(Dispatchers.IO) {
        val data = call("GET", "/api-token/my", jwt = jwt, body = null)
        // The nested data.token.token is tried first, then a top-level data.token string, then the
        // result is trimmed; for {"token":{"token":" sxopen_abc "}} this yields "sxopen_abc".
        val token = (data.optJSONObject("token")?.optString("token").orEmpty().ifBlank { data.optString("token") }).trim()
        // The value must start with "sxopen_" and be at least 16 characters, meaning the
        // 7-character prefix plus at least 9 more; "sxopen_abc" (10 characters) is rejected.
        if (!token.startsWith("sxopen_") || token.length < 16) throw ApiException("账户还不能使用，请先完成注册或购买套餐")
        token
    }

    /** 套餐目录：GET /open/web/pay/catalog（账户态）。 */
    suspend fun payCatalog(): PayCatalog = withContext(Dispatchers.IO) {
        parsePayCatalog(authed("GET", "/open/web/pay/catalog", null))
    }

    /** 创建套餐支付单：POST /open/web/orders，需账户态 JWT。 */
    suspend fun createPayOrder(productId: String, channel: String): PayOrder =
        withContext(Dispatchers.IO) {
            // Product id and channel are checked before any request, and only "alipay" or "wechat"
            // pass after trimming.
            val pid = productId.trim()
            if (pid.isEmpty()) throw ApiException("请选择套餐")
            val ch = channel.trim()
            if (ch != "alipay" && ch != "wechat") throw ApiException("请选择微信或支付宝")
            parsePayOrder(
                authed(
                    "POST", "/open/web/orders",
                    JSONObject().put("product_id", pid).put("channel", ch).put("client", "android")
                )
            )
        }

    /** 订单状态：GET /open/web/orders/{out_trade_no}（账户态）。 */
    suspend fun payOrder(outTradeNo: String): PayOrder = withContext(Dispatchers.IO) {
        // The number must pass safeTradeNo and is then URL-encoded before it goes into the path.
        val no = safeTradeNo(outTradeNo) ?: throw ApiException("订单号无效")
        parsePayOrder(authed("GET", "/open/web/orders/${URLEncoder.encode(no, Charsets.UTF_8.name())}", null))
    }

    private fun authed(method: String, path: String, body: JSONObject?): JSONObject {
        // With no stored account JWT this fails without sending a request.
        val jwt = store.accountJwt() ?: throw ApiException("请退出后重新登录，再购买套餐")
        return call(method, path, jwt, body)
    }

    /**
     * Sends one blocking request to the account base URL and returns the envelope's data object;
     * it runs on whatever thread calls it, here always inside the callers' Dispatchers.IO blocks.
     */
    private fun call(method: String, path: String, jwt: String?, body: JSONObject?): JSONObject {
        val request = Request.Builder()
            .url(ApiConfig.account(path))
            .header("Accept", "application/json")
            .apply { if (!jwt.isNullOrBlank()) header("x-token", jwt) }
            .apply {
                // GET sends no body; any other method is sent as POST with the given JSON, or {}
                // when body is null.
                if (method == "GET") get()
                else post((body ?: JSONObject()).toString().toRequestBody(jsonMedia))
            }
            .build()
        return try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // 401 is tested before isSuccessful so this case alone carries unauthorized =
                // true.
                if (response.code == 401) throw ApiException("登录已过期，请重新登录", unauthorized = true)
                if (!response.isSuccessful) throw ApiException(errorDetail(raw).ifBlank { "请求失败" })
                // A blank body becomes {}, whose missing code reads as -1 and so fails the next
                // check with the generic message.
                val json = if (raw.isBlank()) JSONObject() else JSONObject(raw)
                // HTTP success is not enough: the envelope's code must be exactly 0, otherwise its
                // msg is thrown.
                if (json.optInt("code", -1) != 0) throw ApiException(json.optString("msg").ifBlank { "请求失败" })
                // A missing data field yields an empty object, so callers' opt* reads fall back to
                // their defaults.
                json.optJSONObject("data") ?: JSONObject()
            }
        } catch (error: ApiException) {
            // Rethrown unchanged so its message and unauthorized flag reach the caller. Only
            // IOException is mapped to the generic connection message.
            throw error
        } catch (_: IOException) {
            // Any network IOException becomes one user-facing connection message.
            throw ApiException("服务暂时无法连接，请稍后再试")
        }
    }
}
