// Stand-in registration for the host (Robolectric is the phone here): installs the keystore
// stand-in and starts the backend stand-in once per JVM, pointing the app's base URLs at it.
// Classes of this package are shared by every Robolectric sandbox (ShuxiRunner keeps them out
// of the sandbox class loader), so tests and the start command see one backend.
package com.tormeto.shuxi.stubs

object Host {
    val backend: StubBackend by lazy {
        System.setProperty("java.awt.headless", "true")
        FakeAndroidKeyStore.install()
        // The app takes update packages only from the open host's default https port (443), so
        // the stand-in listens there when it can (root), else on a free port.
        val port = System.getProperty("shuxi.stubPort")?.toIntOrNull() ?: 443
        runCatching { StubBackend(port = port).start() }.getOrElse { StubBackend().start() }
            // Sets up the JDK's TLS tables now, while its own EC provider is first: Robolectric
            // later puts Conscrypt first, whose EC parameters the JDK's TLS tables can't load.
            .also { javax.net.ssl.SSLContext.getDefault().createSSLEngine() }
    }
}
