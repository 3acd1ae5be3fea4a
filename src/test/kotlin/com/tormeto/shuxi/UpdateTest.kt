/*
 * Runs the in-app update flow against the manifest and APKs that Host.backend.updates serves. An
 * optional offer is downloaded, verified and handed to the installer once unknown-source installs
 * are allowed, while a forced offer signed with another key is refused. The rules behind this are
 * also tested directly through validateUpdateUrl, offerFromManifest, signaturesMatch and
 * verifyDownloadedApk. installedFromRelease must run before launch or verification, since the
 * checks compare against the installed package's signing info; the manifest is cleared after each
 * test.
 */
package com.tormeto.shuxi

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tormeto.shuxi.logic.offerFromManifest
import com.tormeto.shuxi.logic.signaturesMatch
import com.tormeto.shuxi.logic.validateUpdateUrl
import com.tormeto.shuxi.stubs.Host
import com.tormeto.shuxi.ui.UpdateViewModel
import com.tormeto.shuxi.update.apkFile
import com.tormeto.shuxi.update.verifyDownloadedApk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.util.Collections

/**
 * Host shim: Android's APK verifier memory-maps the APK into a libcore DirectByteBuffer, which the
 * JVM lacks; on incremental storage Android reads the file instead, which the host can do.
 */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
internal class UpdateTestReadApk {
    companion object {
        /**
         * Returns true for every descriptor, not only the APK's, in each test that uses this
         * shadow.
         */
        @JvmStatic @Implementation fun isIncrementalFileFd(fd: java.io.FileDescriptor): Boolean = true
    }
}

/** Host shim: SigningInfo's own code, instead of Robolectric's shadow that ignores the parsed signers. */
@Implements(SigningInfo::class)
internal class UpdateTestSigningInfo

@RunWith(ShuxiRunner::class)
@Config(shadows = [UpdateTestReadApk::class, UpdateTestSigningInfo::class])
class UpdateTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Custom getters, so each use fetches the current Application and Host.backend.updates instead
     * of values captured when the test object was built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<ShuxiApp>()
    private val updates get() = Host.backend.updates

    @After fun offerDefault() { updates.manifest = null }

    /** The phone has the release build installed: its signing certificate is the stand-in's release key. */
    private fun installedFromRelease() {
        // Writes into the package manager's stored PackageInfo, so later signing lookups for this
        // package see the release certificate.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo(2, listOf(Signature(updates.apks.releaseCertificate)), null, null)
    }

    private fun waitForText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun optionalUpdateDownloadsVerifiesAndInstalls() {
        installedFromRelease()
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use { scenario ->
            waitForText("下载 1.1.0")
            // Unconfined runs the collector on whichever thread emits, hence a synchronized list.
            val progress = Collections.synchronizedList(mutableListOf<String>())
            val watch = CoroutineScope(Dispatchers.Unconfined)
            // ViewModelProvider(activity) returns the UpdateViewModel already kept in this
            // activity's store if one exists.
            scenario.onActivity { activity ->
                val vm = ViewModelProvider(activity)[UpdateViewModel::class.java]
                watch.launch { vm.ui.collect { if (it.progressText.isNotEmpty()) progress += it.progressText } }
            }
            rule.onNodeWithText("下载 1.1.0").performClick()
            // shadowOf(app) records started activities; peekNextStartedActivity leaves the intent
            // queued, while nextStartedActivity takes it.
            val shell = shadowOf(app)
            // Main-thread work runs when the test idles (Robolectric's paused looper).
            rule.waitUntil(30_000) { rule.waitForIdle(); shell.peekNextStartedActivity() != null }
            // Installing from the app needs the "install unknown apps" permission first.
            val settings = shell.nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
            assertEquals("package:com.tormeto.shuxi", settings.dataString)
            watch.cancel()
            assertEquals(progress.toString(), "正在下载更新 100%", progress.last())
            assertTrue(apkFile(app).isFile)
            // The finished APK is in place and no .part file is left beside it.
            assertFalse(File(apkFile(app).path + ".part").exists())
            // The user allows it and comes back: the installer gets the APK.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            // Moving to STARTED and back to RESUMED acts as the return to the app after the
            // permission was granted.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            val install = shell.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // The APK is handed over as a FileProvider content URI, readable by the installer
            // through the grant flag.
            assertEquals("content://com.tormeto.shuxi.fileprovider/updates/update.apk", install.dataString)
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }

    @Test fun forcedUpdateBlocksTheAppAndAForeignSignedApkIsRefused() {
        installedFromRelease()
        // minVersionCode equals versionCode 2, so the offer is forced; the URL names the APK
        // signed with another key.
        updates.manifest =
            """{"version":"1.1.0","versionCode":2,"minVersionCode":2,"notes":"必须更新","url":"{openBase}/android/shuxi-1.1.0-othersign.apk"}"""
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            waitForText("需要安装 1.1.0 后才能继续使用")
            // No captcha image: the forced-update screen shows instead of sign-in.
            assertTrue(rule.onAllNodes(hasContentDescription("点击刷新验证码")).fetchSemanticsNodes().isEmpty())
            rule.onNodeWithText("下载 1.1.0").performClick()
            waitForText("安装包签名与当前应用不一致，已停止安装")
            // No activity was started, neither the settings screen nor the installer.
            assertNull(shadowOf(app).peekNextStartedActivity())
            assertFalse(apkFile(app).exists())
            rule.onNodeWithText("需要安装 1.1.0 后才能继续使用").assertExists()
        }
    }

    @Test fun updateUrlRules() {
        val base = "https://op.example"
        // Uppercase host letters and a trailing dot still count as the base host.
        assertEquals("", validateUpdateUrl("https://OP.example./android/a.apk", base))
        assertEquals("更新包必须使用 https", validateUpdateUrl("http://op.example/android/a.apk", base))
        assertEquals("更新包必须来自当前服务", validateUpdateUrl("https://evil.example/android/a.apk", base))
        // Refused in turn from here: an explicit port, user info, a .. segment and a path outside
        // /android/.
        assertEquals("更新包地址无效", validateUpdateUrl("https://op.example:8443/android/a.apk", base))
        assertEquals("更新包地址无效", validateUpdateUrl("https://me@op.example/android/a.apk", base))
        assertEquals("更新包地址无效", validateUpdateUrl("https://op.example/android/../a.apk", base))
        assertEquals("更新包地址无效", validateUpdateUrl("https://op.example/files/a.apk", base))

        val url = "$base/android/a.apk"
        // Only the third argument differs between the optional offer (1) and the forced one (2).
        val optional = offerFromManifest("1.1.0", 2, 1, "", url, 1, base)
        assertTrue(optional.available && !optional.required && optional.url == url)
        val forced = offerFromManifest("1.1.0", 2, 2, "", url, 1, base)
        assertTrue(forced.available && forced.required)
        // A newer build on another host is offered to no one, and its address is not kept.
        val foreign = offerFromManifest("1.1.0", 2, 2, "", "http://evil.example/android/a.apk", 1, base)
        // The https message is reported even though the host is wrong too, and required stays true
        // while nothing is available.
        assertTrue(!foreign.available && foreign.required && foreign.url.isEmpty() && foreign.problem == "更新包必须使用 https")
        // A forced minimum the offered build doesn't reach cannot be met by downloading it.
        assertEquals("这个安装包不是更新的版本", offerFromManifest("1.0.0", 1, 2, "", url, 1, base).problem)
        // With 1.0.0 and code 1, nothing is offered and the bad URL raises no problem.
        val current = offerFromManifest("1.0.0", 1, 1, "", "http://evil.example/x", 1, base)
        assertTrue(!current.available && !current.required && current.problem.isEmpty())
    }

    @Test fun signatureRules() {
        val a = byteArrayOf(1, 2)
        val b = byteArrayOf(3)
        // Order does not matter and contents are compared, since the second list holds copies.
        assertTrue(signaturesMatch(listOf(a, b), listOf(b.copyOf(), a.copyOf())))
        assertFalse(signaturesMatch(emptyList(), emptyList()))
        assertFalse(signaturesMatch(listOf(a), listOf(a, b)))
        // [3, 0] differs from [3] even though it begins with it.
        assertFalse(signaturesMatch(listOf(a, b), listOf(a, byteArrayOf(3, 0))))

        val release = updates.apks.apk("shuxi-1.1.0.apk", 2, "1.1.0")
        val mismatch = "安装包签名与当前应用不一致，已停止安装"
        // An installed app without a known signing certificate accepts no APK.
        assertEquals(mismatch, verifyDownloadedApk(app, release, 1))
        // The remaining checks need the release certificate installed; without it, every APK would
        // fail as a mismatch.
        installedFromRelease()
        assertEquals(mismatch, verifyDownloadedApk(app, updates.apks.apk("shuxi-1.1.0-othersign.apk", 2, "1.1.0"), 1))
        // An APK with code 1 is refused as not newer when the last argument is also 1.
        assertEquals("这个安装包不是更新的版本", verifyDownloadedApk(app, updates.apks.apk("shuxi-1.0.0.apk", 1, "1.0.0"), 1))
        // One byte of the release build's resources changed after signing: its digest no longer holds.
        val bytes = release.readBytes()
        // ISO-8859-1 maps each byte to one char, so the index found is the byte offset of the
        // name's first occurrence.
        val name = String(bytes, Charsets.ISO_8859_1).indexOf("resources.arsc")
        // Skips the 14 characters of resources.arsc, then as many bytes as the byte two before the
        // name read unsigned, then 64 more, and overwrites the byte there.
        bytes[name + 14 + (bytes[name - 2].toInt() and 0xff) + 64] = 0x55
        val tampered = File(app.cacheDir, "tampered.apk").apply { writeBytes(bytes) }
        // A broken digest gets its own message, not the signature mismatch one.
        assertEquals("安装包已损坏，请重新下载", verifyDownloadedApk(app, tampered, 1))
    }
}
