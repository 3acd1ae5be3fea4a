// Stand-in for the Android Keystore (device part Robolectric lacks): an in-memory "AndroidKeyStore" JCA
// provider, so that SessionStore's MasterKeys / EncryptedSharedPreferences run unchanged on the JVM.
package com.tormeto.shuxi.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * JVM stand-in for Android's "AndroidKeyStore" JCA provider, which does not exist under Robolectric.
 * androidx.security MasterKeys needs KeyStore.getInstance("AndroidKeyStore") (load/containsAlias) and
 * KeyGenerator.getInstance("AES", "AndroidKeyStore").init(KeyGenParameterSpec); Tink (inside
 * EncryptedSharedPreferences) then does keyStore.getKey(alias) and uses the key with the JDK's
 * own Cipher "AES/GCM/NoPadding". So plain SecretKeySpec keys in a map are enough.
 */
class FakeAndroidKeyStore : Provider("AndroidKeyStore", 1.0, "in-memory AndroidKeyStore for JVM tests") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    companion object {
        /** JVM-wide (JCA providers are global; each Robolectric sandbox has its own class loader). */
        private val keys = ConcurrentHashMap<String, SecretKey>()

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(FakeAndroidKeyStore())
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // android.security.keystore.KeyGenParameterSpec, read reflectively: the provider may have been
            // registered from another Robolectric sandbox, whose android.* classes are different classes.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            if (size > 0) bits = size
            if (random != null) this.random = random
        }
        override fun engineInit(random: SecureRandom?) { if (random != null) this.random = random }
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize; engineInit(random) }
        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            alias?.let { keys[it] = key }
            return key
        }
    }
}
