// Stand-in for the open service's app-update files: GET /android/latest.json (the manifest, read
// from <apkDir>/latest.json when the run put one there, else stubs/data/android/latest.json, with
// "{openBase}" replaced by this server's base) and GET /android/<name>.apk (a file the run put in
// apkDir, else the release build of the offered version that StubApks makes).
package com.tormeto.shuxi.stubs

import java.io.File
import org.json.JSONObject

internal class UpdateRoutes(private val b: StubBackend) {
    /** Tests may set a manifest of their own: JSON text with latest.json's fields ("{openBase}" is replaced). */
    @Volatile var manifest: String? = null
    internal val apks = StubApks()

    fun install(r: Router) {
        r.get("/android/latest\\.json") { Resp.json(200, offered()) }
        r.get("/android/([A-Za-z0-9._-]+\\.apk)") { req ->
            val f = File(b.apkDir, req.param(1)).takeIf { it.isFile }
                ?: offered().let { apks.apk(req.param(1), it.optLong("versionCode"), it.optString("version")) }
            Resp.bytes(f.readBytes(), "application/vnd.android.package-archive", f.name)
        }
    }

    private fun offered(): JSONObject {
        val text = manifest
            ?: listOf(File(b.apkDir, "latest.json"), File(b.dataDir, "android/latest.json")).firstOrNull { it.isFile }?.readText()
            ?: throw Halt(Resp.detail(404, "没有更新清单"))
        return JSONObject(text.replace("{openBase}", b.openBase))
    }
}
