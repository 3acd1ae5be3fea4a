/*
 * Drives the in-app update flow through one StateFlow of UpdateUi: a manifest check turns the
 * installed build code into an offer, a download fetches and verifies the APK on the IO
 * dispatcher, and beginInstall hands the file to the Android installer. The checking and
 * downloading flags act as a shared lock, so check and downloadOrInstall return early while either
 * is set. When install permission is missing, waitingForPermission is set, and onResume must be
 * called after the settings screen closes to continue the install. The APK always lives at the
 * path from apkFile, and apkReady records whether that file belongs to the current offer.
 */
package com.tormeto.shuxi.ui

import android.app.Application
import android.content.ActivityNotFoundException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tormeto.shuxi.ShuxiApp
import com.tormeto.shuxi.data.ApiConfig
import com.tormeto.shuxi.data.UpdateException
import com.tormeto.shuxi.logic.downloadProgress
import com.tormeto.shuxi.logic.offerFromManifest
import com.tormeto.shuxi.update.apkFile
import com.tormeto.shuxi.update.canInstallPackages
import com.tormeto.shuxi.update.installApk
import com.tormeto.shuxi.update.installedPackage
import com.tormeto.shuxi.update.unknownSourcesIntent
import com.tormeto.shuxi.update.verifyDownloadedApk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.io.File
import java.util.concurrent.CancellationException

/** Owns manifest checks, APK download, and the Android install handoff. */
class UpdateViewModel(app: Application) : AndroidViewModel(app) {
    private val graph = (app as ShuxiApp).graph
    private val installed = installedPackage(app)

    /** Exact installed Android build code used for all update comparisons. */
    private val currentCode = installed.longVersionCode

    /**
     * Falls back to the numeric code when versionName is null or blank; for example, code 42 with
     * no name is shown as "42".
     */
    private val currentName = installed.versionName
        ?.takeIf { it.isNotBlank() }
        ?: currentCode.toString()

    private val _ui = MutableStateFlow(
        UpdateUi(currentName = currentName, currentCode = currentCode),
    )
    val ui: StateFlow<UpdateUi> = _ui.asStateFlow()

    init {
        // Runs a silent check on creation: with manual false, problems and failures stay hidden
        // unless the offer is required.
        check(manual = false)
    }

    /** Fetch the update manifest and refresh the current offer. */
    fun check(manual: Boolean) {
        // Drops overlapping calls instead of queuing them, so a check cannot run alongside a
        // download of the shared APK file.
        if (_ui.value.downloading || _ui.value.checking) return
        _ui.update { it.copy(checking = true, info = "", error = "") }
        viewModelScope.launch {
            try {
                val manifest = graph.updates.manifest()
                val offer = offerFromManifest(
                    version = manifest.version,
                    versionCode = manifest.versionCode,
                    minVersionCode = manifest.minVersionCode,
                    notes = manifest.notes,
                    url = manifest.url,
                    currentCode = currentCode,
                    openBase = ApiConfig.openBase,
                )
                // A changed URL means any file on disk belongs to another build, so it is deleted;
                // an unchanged non-blank URL with an existing file marks the APK as ready without
                // downloading again.
                val previousUrl = _ui.value.offer?.url.orEmpty()
                if (offer.url != previousUrl) apkFile(getApplication<Application>()).delete()
                // Only a manual check reports being up to date, and only when nothing is offered,
                // nothing is required and no problem was found.
                val upToDate = manual && !offer.available && !offer.required && offer.problem.isEmpty()
                _ui.update {
                    it.copy(
                        checking = false,
                        offer = offer,
                        apkReady = offer.url.isNotBlank() && offer.url == previousUrl &&
                            apkFile(getApplication<Application>()).isFile,
                        info = if (upToDate) "已是最新版本" else "",
                        error = if ((manual || offer.required) && offer.problem.isNotEmpty()) {
                            offer.problem
                        } else {
                            ""
                        },
                    )
                }
            } catch (c: CancellationException) {
                // Cancellation is rethrown so the coroutine ends with viewModelScope instead of
                // being shown as an error.
                throw c
            } catch (e: Exception) {
                // Errors show only for manual checks or when the last known offer is required;
                // background failures on an optional update just clear the error.
                val visible = manual || _ui.value.offer?.required == true
                _ui.update {
                    it.copy(
                        checking = false,
                        error = if (visible) {
                            e.message?.takeIf(String::isNotBlank) ?: "暂时无法检查更新，请稍后重试"
                        } else {
                            ""
                        },
                    )
                }
            }
        }
    }

    /** Install an already downloaded APK, or download and verify the offered one first. */
    fun downloadOrInstall() {
        val state = _ui.value
        if (state.downloading || state.checking) return
        val offer = state.offer ?: return
        if (!offer.available) {
            if (offer.problem.isNotEmpty()) _ui.update { it.copy(error = offer.problem) }
            return
        }
        val file = apkFile(getApplication<Application>())
        // Checks the file as well as the flag, because the file can be gone after apkReady was
        // set.
        if (state.apkReady && file.isFile) {
            beginInstall(file)
            return
        }
        // Progress is reset to null before the first callback arrives from the download.
        _ui.update { it.copy(downloading = true, progress = null, progressText = "", apkReady = false, info = "", error = "") }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The callback runs on the IO thread; StateFlow update applies each change
                    // atomically, so it can be called from there.
                    graph.updates.download(offer.url, file) { read, expected ->
                        val progress = downloadProgress(read, expected)
                        _ui.update { it.copy(progress = progress.ratio, progressText = progress.label) }
                    }
                    // A non-empty reason means verification against the installed code failed; the
                    // file is deleted so a rejected APK is not reported as ready, and the reason
                    // becomes the error text.
                    val reason = verifyDownloadedApk(getApplication<Application>(), file, currentCode)
                    if (reason.isNotEmpty()) {
                        file.delete()
                        throw UpdateException(reason)
                    }
                }
                _ui.update { it.copy(downloading = false, progress = null, progressText = "", apkReady = true) }
                beginInstall(file)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                // apkReady follows whatever file is still on disk after the failure.
                _ui.update {
                    it.copy(
                        downloading = false,
                        progress = null,
                        progressText = "",
                        apkReady = file.isFile,
                        error = e.message?.takeIf(String::isNotBlank) ?: "更新没有下载完，请稍后再试",
                    )
                }
            }
        }
    }

    /** Continue automatically after the user returns from the unknown-sources screen. */
    fun onResume() {
        // Acts only when beginInstall left a pending permission request; ordinary resumes do
        // nothing.
        if (!_ui.value.waitingForPermission) return
        val application = getApplication<Application>()
        if (canInstallPackages(application)) {
            _ui.update { it.copy(waitingForPermission = false, error = "") }
            beginInstall(apkFile(application))
        } else {
            _ui.update {
                it.copy(waitingForPermission = false, error = "请允许安装未知应用，才能完成更新")
            }
        }
    }

    private fun beginInstall(apk: File) {
        val application = getApplication<Application>()
        // Clearing apkReady makes the next downloadOrInstall download the file again.
        if (!apk.isFile) {
            _ui.update {
                it.copy(
                    apkReady = false,
                    error = "更新没有下载完，请稍后再试",
                )
            }
            return
        }
        // The flag is set before settings opens so onResume can continue the install; if no
        // settings screen exists, the flag is undone at once.
        if (!canInstallPackages(application)) {
            _ui.update { it.copy(waitingForPermission = true, error = "") }
            try {
                application.startActivity(unknownSourcesIntent(application))
            } catch (_: ActivityNotFoundException) {
                _ui.update {
                    it.copy(waitingForPermission = false, error = "请允许安装未知应用，才能完成更新")
                }
            }
            return
        }
        try {
            // When no installer activity is found, an error is shown and apkReady keeps its value.
            installApk(application, apk)
        } catch (_: ActivityNotFoundException) {
            _ui.update { it.copy(error = "这个安装包无法安装") }
        }
    }
}
