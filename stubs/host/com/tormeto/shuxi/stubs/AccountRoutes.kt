// Stand-in for the account service's sign-in and sign-up (under <accountBase> = /account-api):
// a captcha image it draws itself (the code kept per captchaId, one use each), the register
// options and whitelist from stubs/data/register.json, e-mail codes written to its log (no mail
// leaves this machine), accounts in memory, a signed JWT for sign-in and the account's sxopen_
// open token. Answers use the account service's form {code, data, msg}; code 0 is success.
package com.tormeto.shuxi.stubs

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Serves the sign-up, sign-in and token routes that install adds to the Router, and keeps their
 * state in memory: captcha codes keyed by captcha id and e-mail codes keyed by trimmed, lowercased
 * e-mail, each with an expiry in milliseconds. A sign-up runs captcha, then check or emailCode
 * (each call uses up one captcha), then register, which uses up the stored e-mail code and creates
 * the account. Login checks a fresh captcha when openCaptcha is on and answers a JWT signed with
 * HMAC-SHA256 under a key drawn once per instance, so accountOf accepts only this instance's
 * tokens whose exp, in seconds, has not passed. Refusals throw Halt through fail and end the
 * handler early.
 */
internal class AccountRoutes(private val b: StubBackend) {
    private class Code(val code: String, val until: Long)

    private val captchas = ConcurrentHashMap<String, Code>()
    private val emailCodes = ConcurrentHashMap<String, Code>()
    private val jwtKey = ByteArray(32).also { b.random.nextBytes(it) }
    private val options by lazy { b.readJson("register.json") }

    fun lastEmailCode(email: String): String? = emailCodes[email.trim().lowercase()]?.code
    fun captchaCode(id: String): String? = captchas[id]?.code
    /** The id of the captcha issued last (tests read it, as a user reads the image). */
    @Volatile var lastCaptchaId: String = ""

    fun install(r: Router) {
        r.post("/account-api/base/captcha") { captcha() }
        r.get("/account-api/base/openRegister/options") {
            ok(JSONObject().put("whitelistEnabled", options.optBoolean("whitelistEnabled", true)))
        }
        r.post("/account-api/base/openRegister/check") { req ->
            val body = req.json()
            val email = body.optString("email").trim().lowercase()
            checkCaptcha(body)
            checkEmail(email)
            ok(JSONObject().put("email", email).put("allowed", true), "该邮箱可以注册")
        }
        r.post("/account-api/base/openRegister/emailCode") { req ->
            val body = req.json()
            val email = body.optString("email").trim().lowercase()
            checkCaptcha(body)
            checkEmail(email)
            val code = (100000 + b.random.nextInt(900000)).toString()
            emailCodes[email] = Code(code, System.currentTimeMillis() + 10 * 60_000)
            b.log("e-mail code for $email: $code")
            ok(JSONObject(), "验证码已发送")
        }
        r.post("/account-api/base/openRegister") { req ->
            val body = req.json()
            val email = body.optString("email").trim().lowercase()
            val password = body.optString("password")
            checkEmail(email)
            if (password.length < 6 || password.length > 72) fail("密码需要 6 到 72 位")
            val sent = emailCodes[email]
            if (sent == null || sent.until < System.currentTimeMillis() || sent.code != body.optString("emailCode").trim()) fail("邮箱验证码错误或已过期")
            emailCodes.remove(email)
            val a = b.newAccount(email, password, body.optString("nickName").ifBlank { email }, null)
            b.log("registered ${a.email}")
            ok(JSONObject().put("email", a.email).put("nickName", a.nickName), "注册成功")
        }
        r.post("/account-api/base/login") { req ->
            val body = req.json()
            if (options.optBoolean("openCaptcha", true)) checkCaptcha(body)
            val a = b.accounts[body.optString("username").trim().lowercase()]
            if (a == null || a.password != body.optString("password")) fail("用户名不存在或者密码错误")
            val exp = System.currentTimeMillis() / 1000 + 7 * 86400
            ok(JSONObject()
                .put("token", jwt(JSONObject().put("email", a!!.email).put("exp", exp)))
                .put("user", JSONObject().put("email", a.email).put("nickName", a.nickName))
                .put("expiresAt", exp * 1000), "登录成功")
        }
        r.get("/account-api/api-token/my") { req ->
            val a = accountOf(req)
            ok(JSONObject().put("token", JSONObject().put("token", a.openToken).put("name", "android")), "获取成功")
        }
    }

    private fun captcha(): Resp {
        val length = options.optInt("captchaLength", 5)
        val code = (1..length).map { "23456789"[b.random.nextInt(8)] }.joinToString("")
        val id = b.hex(10)
        captchas[id] = Code(code, System.currentTimeMillis() + 5 * 60_000)
        lastCaptchaId = id
        val png = StubMedia.png(StubMedia.captcha(code, b.random))
        return ok(JSONObject()
            .put("captchaId", id)
            .put("picPath", "data:image/png;base64," + Base64.getEncoder().encodeToString(png))
            .put("captchaLength", length)
            .put("openCaptcha", options.optBoolean("openCaptcha", true)), "验证码获取成功")
    }

    /** A captcha answers once: right or wrong, it is used up. */
    private fun checkCaptcha(body: JSONObject) {
        val kept = captchas.remove(body.optString("captchaId"))
        val given = body.optString("captcha").trim()
        if (kept == null || kept.until < System.currentTimeMillis() || given.isEmpty() || !kept.code.equals(given, true)) fail("验证码错误")
    }

    private fun checkEmail(email: String) {
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) fail("邮箱格式不正确")
        if (b.accounts.containsKey(email)) fail("该邮箱已注册，请直接登录")
        if (options.optBoolean("whitelistEnabled", true)) {
            val list = options.optJSONArray("whitelist").strings().map { it.trim().lowercase() }
            if (list.none { if (it.startsWith("@")) email.endsWith(it) else email == it }) fail("该邮箱未开通注册，请联系管理员")
        }
    }

    /** The account behind the x-token JWT, or 401 in the account service's form. */
    fun accountOf(req: Req): StubAccount {
        val claims = verify(req.header("x-token"))
        val a = claims?.let { b.accounts[it.optString("email")] }
        return a ?: throw Halt(Resp.json(401, JSONObject().put("code", 7).put("data", JSONObject().put("reload", true)).put("msg", "未登录或非法访问")))
    }

    /** A sign-in JWT for [email], as /base/login answers it (for tests that start signed in). */
    fun jwtFor(email: String): String =
        jwt(JSONObject().put("email", email.trim().lowercase()).put("exp", System.currentTimeMillis() / 1000 + 7 * 86400))

    private fun jwt(claims: JSONObject): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val head = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = enc.encodeToString(claims.toString().toByteArray())
        return "$head.$body." + enc.encodeToString(sign("$head.$body"))
    }

    private fun verify(token: String): JSONObject? {
        val parts = token.trim().split('.')
        if (parts.size != 3) return null
        val sig = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull() ?: return null
        if (!java.security.MessageDigest.isEqual(sig, sign("${parts[0]}.${parts[1]}"))) return null
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))) }.getOrNull() ?: return null
        return claims.takeIf { it.optLong("exp") > System.currentTimeMillis() / 1000 }
    }

    private fun sign(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(jwtKey, "HmacSHA256")) }.doFinal(text.toByteArray())

    companion object {
        fun ok(data: Any, msg: String = "成功"): Resp = Resp.ok(JSONObject().put("code", 0).put("data", data).put("msg", msg))
        /** The account service reports refusals with HTTP 200 and code 7. */
        fun fail(msg: String): Nothing = throw Halt(Resp.ok(JSONObject().put("code", 7).put("data", JSONObject()).put("msg", msg)))
    }
}
