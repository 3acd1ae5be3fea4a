/*
 * Builds the app's shared objects: one session store, one event channel, two HTTP clients, and the
 * account, open, update, saver and image-loader objects wired to them. Property initializers run
 * top to bottom, so each dependency must be declared above the val that uses it.
 */
package com.tormeto.shuxi

import android.app.Application
import coil.ImageLoader
import com.tormeto.shuxi.data.AccountApi
import com.tormeto.shuxi.data.OpenApi
import com.tormeto.shuxi.data.SessionEvents
import com.tormeto.shuxi.data.SessionStore
import com.tormeto.shuxi.data.UpdateClient
import com.tormeto.shuxi.data.apiClient
import com.tormeto.shuxi.data.mediaClient
import com.tormeto.shuxi.download.MediaSaver
import okhttp3.OkHttpClient

/** Hand-rolled dependency graph for the app's shared objects. */
class AppGraph(context: Application) {
    val events = SessionEvents()
    val store = SessionStore(context)

    /**
     * Account, open and update calls use this private client; media saving and Coil image loading
     * share mediaHttp.
     */
    private val apiHttp = apiClient()
    val mediaHttp: OkHttpClient = mediaClient()

    val account = AccountApi(apiHttp, store)
    val open = OpenApi(apiHttp, store, events)
    val updates = UpdateClient(apiHttp)
    val saver = MediaSaver(context, mediaHttp, open, store)

    val images: ImageLoader = ImageLoader.Builder(context)
        .okHttpClient(mediaHttp)
        .crossfade(true)
        .build()
}
