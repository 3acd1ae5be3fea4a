// Stand-in for the open service's app-update files: GET /android/latest.json (the manifest, read
// from <apkDir>/latest.json when the run put one there, else stubs/data/android/latest.json, with
// "{openBase}" replaced by this server's base) and GET /android/<name>.apk (the APKs the run
// provides in apkDir). No signing or building happens here.
package com.tormeto.shuxi.stubs

import java.io.File
import org.json.JSONObject

internal class UpdateRoutes(private val b: StubBackend) {
    /** Tests may set a manifest of their own (same fields as latest.json; "{openBase}" is replaced). */
    @Volatile var manifest: JSONObject? = null

    fun install(r: Router) {
        r.get("/android/latest\\.json") {
            val text = manifest?.toString()
                ?: listOf(File(b.apkDir, "latest.json"), File(b.dataDir, "android/latest.json")).firstOrNull { it.isFile }?.readText()
                ?: throw Halt(Resp.detail(404, "没有更新清单"))
            Resp.json(200, JSONObject(text.replace("{openBase}", b.openBase)))
        }
        r.get("/android/([A-Za-z0-9._-]+\\.apk)") { req ->
            val f = File(b.apkDir, req.param(1))
            if (!f.isFile) throw Halt(Resp.detail(404, "安装包不存在"))
            Resp.bytes(f.readBytes(), "application/vnd.android.package-archive", f.name)
        }
    }
}
