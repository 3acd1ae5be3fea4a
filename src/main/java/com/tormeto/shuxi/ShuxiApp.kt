/*
 * Creates the AppGraph once at process start, after publishing itself as instance, and installs
 * the graph's image loader as Coil's default.
 */
package com.tormeto.shuxi

import android.app.Application
import coil.Coil

class ShuxiApp : Application() {
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        graph = AppGraph(this)
        Coil.setImageLoader(graph.images)
    }

    companion object {
        /** Process-scoped singleton. */
        lateinit var instance: ShuxiApp
            private set
    }
}
