// Stand-in for the app's backend (no backend is reachable on these machines): one small HTTPS
// server on 127.0.0.1 that answers every endpoint of the account service (under /account-api) and
// of the open service (at the root), with all state in memory. This file holds the core: TLS, the
// trust store the JVM is pointed at, routing, requests and answers, accounts, quotas and credit,
// and the public API that tests and the start command call. The routes live in *Routes.kt.
package com.tormeto.shuxi.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLContext
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class StubBackend(
    val dataDir: File = File("stubs/data"),
    val apkDir: File = File(dataDir, "android"),
    /** 0 = a free port. validateUpdateUrl only takes APK URLs on port 443, so a run that checks updates may ask for 443. */
    val port: Int = 0,
) : AutoCloseable {
    private var server: HttpsServer? = null
    private val router = Router()
    internal val ids = AtomicLong(1000)
    internal val random = java.security.SecureRandom()

    /** The open service's base, e.g. https://127.0.0.1:40123 (set by start()). */
    var openBase: String = ""; private set
    /** The account service's base, e.g. https://127.0.0.1:40123/account-api (set by start()). */
    var accountBase: String = ""; private set

    /** "METHOD /path?query" of every request served, oldest first (for tests). */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    // ---- accounts (shared by the routes) ----
    internal val accounts = ConcurrentHashMap<String, StubAccount>()        // by e-mail, lower case
    internal val byToken = ConcurrentHashMap<String, StubAccount>()         // by sxopen_ token
    internal val channels: List<JSONObject> by lazy { readJson("channels.json").getJSONArray("channels").objects() }
    private val accountsFile by lazy { readJson("accounts.json") }

    internal val account = AccountRoutes(this)
    internal val open = OpenRoutes(this)
    internal val tools = ToolRoutes(this)
    internal val docs = DocRoutes(this)
    internal val pay = PayRoutes(this)
    internal val updates = UpdateRoutes(this)

    fun start(): StubBackend {
        if (server != null) return this
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
        val held = HeldCertificate.Builder()
            .commonName("localhost")
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("127.0.0.1")
            .duration(3650, java.util.concurrent.TimeUnit.DAYS)
            .build()
        val certs = HandshakeCertificates.Builder().heldCertificate(held).build()
        // The JDK's own provider, whatever security providers a test host has put first.
        val ssl = SSLContext.getInstance("TLS", "SunJSSE")
        ssl.init(arrayOf(certs.keyManager), arrayOf(certs.trustManager), null)
        trustForJvm(held)
        val s = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        s.createContext("/") { ex -> serve(ex) }
        s.start()
        server = s
        openBase = if (s.address.port == 443) "https://127.0.0.1" else "https://127.0.0.1:${s.address.port}"
        accountBase = "$openBase/account-api"
        System.setProperty("shuxi.accountBase", accountBase)
        System.setProperty("shuxi.openBase", openBase)
        account.install(router); open.install(router); tools.install(router)
        docs.install(router); pay.install(router); updates.install(router)
        seedAccounts()
        log("listening: account=$accountBase open=$openBase")
        return this
    }

    override fun close() {
        server?.stop(0)
        server = null
    }

    // ---- public API for tests and the start command ----

    /** The last e-mail code sent to [email] (also printed to the log), or null. */
    fun lastEmailCode(email: String): String? = account.lastEmailCode(email)

    /** The code drawn on captcha [captchaId] while it is unused, or null. */
    fun captchaCode(captchaId: String): String? = account.captchaCode(captchaId)

    /** A sign-in JWT for [email], as /base/login answers it. */
    fun jwtFor(email: String): String = account.jwtFor(email)

    /** Creates (or replaces) an account with the initial plan; returns its sxopen_ token. */
    fun createAccount(email: String, password: String): String = newAccount(email, password, email, null).openToken

    /** The account behind an sxopen_ token or an e-mail, for tests that change its quota. */
    fun accountOf(tokenOrEmail: String): StubAccount? = byToken[tokenOrEmail] ?: accounts[tokenOrEmail.trim().lowercase()]

    /** Parse quota: [remaining] parses left in the period (0 = none left, 402 on the next parse). */
    fun setParseQuota(tokenOrEmail: String, remaining: Int, addon: Int = 0) {
        val a = accountOf(tokenOrEmail) ?: error("no account $tokenOrEmail")
        synchronized(a) { a.billingType = "usage"; a.quotaLimit = a.usedCount + remaining; a.addonBalance = addon }
    }

    /** AI credit and, when given, every trial's remaining count (0 and 0 = the gate shuts). */
    fun setAiCredit(tokenOrEmail: String, credit: Int, trialsRemaining: Int? = null) {
        val a = accountOf(tokenOrEmail) ?: error("no account $tokenOrEmail")
        synchronized(a) {
            a.aiCreditBalance = credit
            if (trialsRemaining != null) a.trials.forEach { it.remaining = trialsRemaining }
        }
    }

    fun setDownloadEnabled(tokenOrEmail: String, enabled: Boolean) {
        (accountOf(tokenOrEmail) ?: error("no account $tokenOrEmail")).downloadEnabled = enabled
    }

    /** Pay mode per channel ("qr", "page" or "app"), read from catalog.json; tests may change it. */
    val payModes: MutableMap<String, String> get() = pay.modes

    /** Seconds an order stays open before it closes unpaid (catalog.json's order_ttl_seconds). */
    var orderTtlSeconds: Long
        get() = pay.ttlSeconds
        set(value) { pay.ttlSeconds = value }

    // ---- accounts ----

    internal fun newAccount(email: String, password: String, nickName: String, plan: JSONObject?): StubAccount {
        val key = email.trim().lowercase()
        accounts[key]?.let { byToken.remove(it.openToken) }
        val token = "sxopen_" + hex(16)
        val a = StubAccount(key, password, nickName, token)
        a.applyPlan(accountsFile.getJSONObject("default_plan"))
        plan?.let { a.applyPlan(it) }
        accounts[key] = a
        byToken[token] = a
        return a
    }

    private fun seedAccounts() {
        for (o in accountsFile.optJSONArray("accounts").objects()) {
            if (accounts.containsKey(o.getString("email").lowercase())) continue
            val a = newAccount(o.getString("email"), o.getString("password"), o.optString("nickName"), o.optJSONObject("plan"))
            log("seed account ${a.email} / ${a.password}")
        }
    }

    /** Open-service caller: the Bearer sxopen_ token's account, or 401 in the open service's form. */
    internal fun openAccount(req: Req): StubAccount {
        val bearer = req.header("Authorization").removePrefix("Bearer").trim()
        return byToken[bearer] ?: throw Halt(Resp.json(401, JSONObject().put("detail", "API Token 无效或已失效，请重新登录")))
    }

    /** One parse spends the period's quota, then the add-on balance; none left → 402. */
    internal fun chargeParse(a: StubAccount) = synchronized(a) {
        if (a.expired()) throw Halt(Resp.detail(402, "次数不足或已到期，请前往账户续费"))
        val limit = a.quotaLimit
        when {
            limit == null -> a.usedCount++
            a.usedCount < limit -> a.usedCount++
            a.addonBalance > 0 -> a.addonBalance--
            else -> throw Halt(Resp.detail(402, "次数不足或已到期，请前往账户续费"))
        }
    }

    /** A paid AI run spends one AI credit, else one trial of [code]; none left → 402 "体验次数已用完…". Returns what was spent. */
    internal fun chargeAi(a: StubAccount, code: String?): String = synchronized(a) {
        if (code == null) return ""
        if (a.aiCreditBalance > 0) { a.aiCreditBalance--; return "credit" }
        val trial = a.trials.firstOrNull { it.code == code }
        if (trial != null && trial.remaining > 0) { trial.remaining--; return "trial:$code" }
        throw Halt(Resp.detail(402, "体验次数已用完，请购买工具额度"))
    }

    internal fun refundAi(a: StubAccount, spent: String) = synchronized(a) {
        when {
            spent == "credit" -> a.aiCreditBalance++
            spent.startsWith("trial:") -> a.trials.firstOrNull { it.code == spent.removePrefix("trial:") }?.let { it.remaining++ }
        }
    }

    /** 403 unless the channel is listed and callable (channels.json). */
    internal fun requireChannel(key: String, what: String) {
        val c = channels.firstOrNull { it.getString("channel_key") == key }
        if (c == null || !c.optBoolean("enabled") || !c.optBoolean("callable")) throw Halt(Resp.detail(403, "$what 尚未开通，请联系管理员开启"))
    }

    // ---- plumbing ----

    internal fun readJson(name: String): JSONObject = JSONObject(File(dataDir, name).readText())

    internal fun hex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    internal fun log(line: String) = println("[stub-backend] $line")

    private fun serve(ex: HttpExchange) {
        val resp = try {
            val req = Req(ex)
            requests += "${req.method} ${ex.requestURI.rawPath}" + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
            router.dispatch(req)
        } catch (h: Halt) {
            h.resp
        } catch (t: Throwable) {
            log("error on ${ex.requestURI}: $t")
            t.printStackTrace()
            Resp.detail(500, "服务出错：${t.javaClass.simpleName}")
        }
        try {
            resp.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.set("Content-Type", resp.type)
            val head = ex.requestMethod == "HEAD"
            ex.sendResponseHeaders(resp.status, if (head || resp.body.isEmpty()) -1 else resp.body.size.toLong())
            if (!head && resp.body.isNotEmpty()) ex.responseBody.use { it.write(resp.body) }
        } catch (_: java.io.IOException) {
            // the client went away
        } finally {
            ex.close()
        }
    }

    /** Writes the certificate (with the JDK's own CAs) to a PKCS12 trust store and points the JVM at it. */
    private fun trustForJvm(held: HeldCertificate) {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        val cacerts = File(System.getProperty("java.home"), "lib/security/cacerts")
        if (cacerts.isFile) runCatching {
            val jdk = KeyStore.getInstance(KeyStore.getDefaultType())
            FileInputStream(cacerts).use { jdk.load(it, "changeit".toCharArray()) }
            for (alias in jdk.aliases()) if (jdk.isCertificateEntry(alias)) store.setCertificateEntry(alias, jdk.getCertificate(alias))
        }
        // Every backend started in this JVM stays trusted (tests may start more than one).
        synchronized(trusted) { trusted += held.certificate; trusted.forEachIndexed { i, c -> store.setCertificateEntry("shuxi-stub-backend-$i", c) } }
        val file = File.createTempFile("stub-backend-trust", ".p12").apply { deleteOnExit() }
        val password = "stubtrust"
        file.outputStream().use { store.store(it, password.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }
}

private val trusted = mutableListOf<java.security.cert.X509Certificate>()

/** An account of the stand-in: sign-in data, its open token and its plan, quota and AI credit. */
class StubAccount(val email: String, var password: String, val nickName: String, val openToken: String) {
    var billingType = "usage"
    var quotaLimit: Int? = 0
    var usedCount = 0
    var addonBalance = 0
    var expiresAt: String? = null
    var status = "active"
    var downloadEnabled = true
    var name = ""
    var aiCreditBalance = 0
    val trials = mutableListOf<Trial>()

    class Trial(val code: String, val name: String, var limit: Int, var remaining: Int)

    fun remaining(): Int? = quotaLimit?.let { maxOf(0, it - usedCount) }

    fun expired(): Boolean = expiresAt?.let { runCatching { java.time.OffsetDateTime.parse(it).toInstant() < Instant.now() }.getOrDefault(false) } ?: false

    internal fun applyPlan(p: JSONObject) {
        if (p.has("billing_type")) billingType = p.getString("billing_type")
        if (p.has("quota_limit")) quotaLimit = if (p.isNull("quota_limit")) null else p.getInt("quota_limit")
        if (p.has("used_count")) usedCount = p.getInt("used_count")
        if (p.has("addon_balance")) addonBalance = p.getInt("addon_balance")
        if (p.has("expires_in_days")) expiresAt = if (p.isNull("expires_in_days")) null else isoOffset(Instant.now().plusSeconds(p.getLong("expires_in_days") * 86400))
        if (p.has("status")) status = p.getString("status")
        if (p.has("download_enabled")) downloadEnabled = p.getBoolean("download_enabled")
        if (p.has("name")) name = p.getString("name")
        if (p.has("ai_credit_balance")) aiCreditBalance = p.getInt("ai_credit_balance")
        p.optJSONArray("ai_tool_trials")?.let { arr ->
            trials.clear()
            arr.objects().forEach { trials += Trial(it.getString("tool_code"), it.optString("tool_name"), it.optInt("trial_limit"), it.optInt("trial_remaining", it.optInt("trial_limit"))) }
        }
    }

    /** The open service's quota answer (read by the app's parseQuota). */
    fun quotaJson(): JSONObject = synchronized(this) {
        JSONObject()
            .put("billing_type", billingType)
            .put("quota_limit", quotaLimit ?: JSONObject.NULL)
            .put("used_count", usedCount)
            .put("remaining", remaining() ?: JSONObject.NULL)
            .put("expires_at", expiresAt ?: JSONObject.NULL)
            .put("addon_balance", addonBalance)
            .put("status", if (expired()) "expired" else status)
            .put("download_enabled", downloadEnabled)
            .put("name", name)
            .put("ai_credit_balance", aiCreditBalance)
            .put("ai_tool_trials", JSONArray(trials.map {
                JSONObject().put("tool_code", it.code).put("tool_name", it.name).put("trial_limit", it.limit).put("trial_remaining", it.remaining)
            }))
    }
}

// ---- requests, answers, routing ----

/** Ends a request early with this answer. */
internal class Halt(val resp: Resp) : RuntimeException(null, null, false, false)

internal class Resp(val status: Int, val type: String, val body: ByteArray, val headers: MutableMap<String, String> = mutableMapOf()) {
    companion object {
        fun json(status: Int, o: Any): Resp = Resp(status, "application/json; charset=utf-8", o.toString().toByteArray())
        fun ok(o: Any): Resp = json(200, o)
        /** The open service's error form: {"detail": "..."} (read by errorDetail/mapStatus). */
        fun detail(status: Int, msg: String): Resp = json(status, JSONObject().put("detail", msg))
        fun bytes(body: ByteArray, type: String, name: String? = null, attachment: Boolean = true): Resp =
            Resp(200, type, body).also { r -> name?.let { r.headers["Content-Disposition"] = disposition(it, attachment) } }
        fun html(text: String): Resp = Resp(200, "text/html; charset=utf-8", text.toByteArray())
    }
}

internal fun disposition(name: String, attachment: Boolean = true): String {
    val ascii = name.map { if (it.code in 32..126 && it != '"' && it != '\\') it else '_' }.joinToString("")
    val encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20")
    return (if (attachment) "attachment" else "inline") + "; filename=\"$ascii\"; filename*=UTF-8''$encoded"
}

internal class Req(ex: HttpExchange) {
    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.path
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
    private val headers = ex.requestHeaders
    val body: ByteArray = ex.requestBody.use { it.readBytes() }
    var match: MatchResult? = null

    fun header(name: String): String = headers.getFirst(name).orEmpty()
    fun param(i: Int): String = match!!.groupValues[i]
    fun json(): JSONObject =
        if (body.isEmpty()) JSONObject()
        else runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrElse { throw Halt(Resp.detail(400, "请求格式不正确")) }
    fun isMultipart(): Boolean = header("Content-Type").startsWith("multipart/", true)
    fun parts(): List<Part> = Multipart.parse(header("Content-Type"), body)
}

internal class Part(val name: String, val fileName: String?, val type: String, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

internal object Multipart {
    fun parse(contentType: String, body: ByteArray): List<Part> {
        val boundary = contentType.split(';').map { it.trim() }.firstOrNull { it.startsWith("boundary=", true) }
            ?.substringAfter('=')?.trim('"') ?: throw Halt(Resp.detail(400, "缺少表单边界"))
        val delim = "--$boundary".toByteArray()
        val out = mutableListOf<Part>()
        var at = indexOf(body, delim, 0)
        while (at >= 0) {
            var start = at + delim.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            if (start + 1 < body.size && body[start] == '\r'.code.toByte()) start += 2
            val next = indexOf(body, delim, start)
            if (next < 0) break
            val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headEnd in 0 until next) {
                val head = String(body, start, headEnd - start, Charsets.UTF_8)
                val content = body.copyOfRange(headEnd + 4, maxOf(headEnd + 4, next - 2))
                var name = ""; var file: String? = null; var type = ""
                for (line in head.split("\r\n")) {
                    val k = line.substringBefore(':').trim().lowercase()
                    val v = line.substringAfter(':').trim()
                    if (k == "content-type") type = v
                    if (k == "content-disposition") {
                        name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(v)?.groupValues?.get(1).orEmpty()
                        file = Regex("filename=\"((?:\\\\.|[^\"\\\\])*)\"").find(v)?.groupValues?.get(1)?.replace("\\\"", "\"")
                    }
                }
                out += Part(name, file, type, content)
            }
            at = next
        }
        return out
    }

    fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in maxOf(0, from)..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}

internal class Router {
    private class Route(val method: String, val pattern: Regex, val handle: (Req) -> Resp)
    private val routes = mutableListOf<Route>()

    fun on(method: String, pattern: String, handle: (Req) -> Resp) { routes += Route(method, Regex(pattern), handle) }
    fun get(pattern: String, handle: (Req) -> Resp) = on("GET", pattern, handle)
    fun post(pattern: String, handle: (Req) -> Resp) = on("POST", pattern, handle)
    fun delete(pattern: String, handle: (Req) -> Resp) = on("DELETE", pattern, handle)

    fun dispatch(req: Req): Resp {
        val method = if (req.method == "HEAD") "GET" else req.method
        var pathKnown = false
        for (r in routes) {
            val m = r.pattern.matchEntire(req.path) ?: continue
            pathKnown = true
            if (r.method != method) continue
            req.match = m
            return r.handle(req)
        }
        return if (pathKnown) Resp.detail(405, "不支持的请求方法") else Resp.detail(404, "接口不存在")
    }
}

// ---- small shared helpers ----

internal fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

internal fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }

/** 2026-07-09T12:34:56.000Z (the form the app's formatRecordTime trims). */
internal fun isoZ(at: Instant = Instant.now()): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(at)

/** 2026-07-09T20:34:56+08:00 (an offset, as OffsetDateTime.parse in PayLogic needs). */
internal fun isoOffset(at: Instant): String =
    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(at.atOffset(ZoneOffset.ofHours(8)).withNano(0))

internal fun mimeOf(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
    "pdf" -> "application/pdf"
    "doc" -> "application/msword"
    "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    "xls" -> "application/vnd.ms-excel"
    "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    "ppt" -> "application/vnd.ms-powerpoint"
    "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
    "png" -> "image/png"
    "jpg", "jpeg" -> "image/jpeg"
    "gif" -> "image/gif"
    "webp" -> "image/webp"
    "bmp" -> "image/bmp"
    "tif", "tiff" -> "image/tiff"
    "mp4", "m4v" -> "video/mp4"
    "mov" -> "video/quicktime"
    "webm" -> "video/webm"
    "mp3" -> "audio/mpeg"
    "wav" -> "audio/wav"
    "m4a" -> "audio/mp4"
    "aac" -> "audio/aac"
    "flac" -> "audio/flac"
    "ogg" -> "audio/ogg"
    "txt" -> "text/plain; charset=utf-8"
    "zip" -> "application/zip"
    "apk" -> "application/vnd.android.package-archive"
    else -> "application/octet-stream"
}
