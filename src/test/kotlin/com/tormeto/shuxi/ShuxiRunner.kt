package com.tormeto.shuxi

import com.tormeto.shuxi.stubs.Host
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric with the host's stand-ins: the keystore provider and the backend start once per JVM
 * (before the app's Application), and their package stays outside the sandboxes so that all
 * tests share them.
 */
class ShuxiRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init { Host.backend }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("com.tormeto.shuxi.stubs")
            .build()

    /**
     * Robolectric keeps one sandbox for many tests, so static state outlives a test as it would
     * not outlive an app's process: lifecycle's AndroidViewModelFactory keeps the first
     * Application it saw, and DownloadQueue keeps earlier tests' saves. Both are reset.
     */
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        super.beforeTest(sandbox, method, bootstrappedMethod)
        sandbox.bootstrappedClass<Any>(androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java)
            .getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val queue = sandbox.bootstrappedClass<Any>(com.tormeto.shuxi.download.DownloadQueue::class.java)
        val items = queue.getDeclaredField("_items").apply { isAccessible = true }.get(queue.getField("INSTANCE").get(null))
        items.javaClass.getMethod("setValue", Any::class.java).apply { isAccessible = true }.invoke(items, emptyList<Any>())
    }
}
