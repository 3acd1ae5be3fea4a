// Stand-in for the app's release builds as the open service hosts them under /android/. An APK is
// built on request by Debian's aapt from the app's own manifest and resources, with the version
// code and name of the manifest the stand-in offers, and signed with APK Signature Scheme v2
// (Android requires v2 or later for targetSdk 30+) by the release key this stand-in makes at
// start; a name ending in "-othersign.apk" is signed by another key. A run whose phone has the
// release build installed gives the installed app [releaseCertificate], as a phone would have it.
package com.tormeto.shuxi.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.Signature
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import okhttp3.tls.HeldCertificate

internal class StubApks(
    /** Per run: the keys are made anew at each start, so no APK of an earlier run may be served. */
    private val dir: File = java.nio.file.Files.createTempDirectory("stub-apks").toFile().apply { deleteOnExit() },
    private val manifest: File = File("src/main/AndroidManifest.xml"),
    private val res: File = File("src/main/res"),
    private val frameworkRes: File = File(System.getenv("FRAMEWORK_RES") ?: "/usr/share/android-framework-res/framework-res.apk"),
) {
    private val release by lazy { key("shuxi release") }
    private val other by lazy { key("someone else") }

    /** DER X.509 of the release key: the signing certificate of the app a phone has installed from a release build. */
    val releaseCertificate: ByteArray get() = release.certificate.encoded

    /** The APK [name] of version [versionCode]/[versionName], built and signed on first request. */
    @Synchronized fun apk(name: String, versionCode: Long, versionName: String): File {
        val out = File(dir, "$versionCode/$name")
        if (out.isFile) return out
        out.parentFile.mkdirs()
        val work = File(out.parentFile, "$name.build").apply { deleteRecursively(); mkdirs() }
        File(work, "AndroidManifest.xml").writeText(
            manifest.readText()
                .replace(Regex("android:versionCode=\"[^\"]*\""), "android:versionCode=\"$versionCode\"")
                .replace(Regex("android:versionName=\"[^\"]*\""), "android:versionName=\"$versionName\""),
        )
        val linked = File(work, "linked.apk")
        val aapt = ProcessBuilder(
            "aapt", "package", "-f", "-M", File(work, "AndroidManifest.xml").path, "-S", res.path,
            "-I", frameworkRes.path, "-F", linked.path,
        ).redirectErrorStream(true).start()
        val log = aapt.inputStream.bufferedReader().readText()
        check(aapt.waitFor() == 0) { "aapt failed: $log" }
        val signer = if (name.endsWith("-othersign.apk")) other else release
        out.writeBytes(signV2(aligned(linked), signer))
        work.deleteRecursively()
        return out
    }

    private fun key(name: String) =
        HeldCertificate.Builder().commonName(name).rsa2048().duration(3650, TimeUnit.DAYS).build()

    /** The entries again, resources.arsc stored and 4-byte aligned as Android requires for targetSdk 30+ (what zipalign does). */
    private fun aligned(apk: File): ByteArray {
        val bytes = ByteArrayOutputStream()
        var offset = 0L
        val counting = object : java.io.FilterOutputStream(bytes) {
            override fun write(b: Int) { out.write(b); offset++ }
            override fun write(b: ByteArray, off: Int, len: Int) { out.write(b, off, len); offset += len }
        }
        ZipFile(apk).use { zip ->
            ZipOutputStream(counting).use { z ->
                for (e in zip.entries()) {
                    val data = zip.getInputStream(e).readBytes()
                    val entry = ZipEntry(e.name).apply { time = e.time }
                    if (e.name == "resources.arsc") {
                        entry.method = ZipEntry.STORED
                        entry.size = data.size.toLong(); entry.compressedSize = data.size.toLong()
                        entry.crc = CRC32().apply { update(data) }.value
                        val dataStart = offset + 30 + e.name.toByteArray().size
                        entry.extra = ByteArray(((4 - dataStart % 4) % 4).toInt())
                    }
                    z.putNextEntry(entry); z.write(data); z.closeEntry()
                }
            }
        }
        return bytes.toByteArray()
    }

    /** APK Signature Scheme v2: an APK Signing Block with one RSA/SHA-256 signer, put before the central directory. */
    private fun signV2(apk: ByteArray, key: HeldCertificate): ByteArray {
        val eocd = apk.size - 22 // aapt and ZipOutputStream write no archive comment
        val buf = ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN)
        check(buf.getInt(eocd) == 0x06054b50) { "no end of central directory" }
        val cdOffset = buf.getInt(eocd + 16)
        val sections = listOf(apk.copyOfRange(0, cdOffset), apk.copyOfRange(cdOffset, eocd), apk.copyOfRange(eocd, apk.size))
        val chunks = sections.flatMap { s -> (s.indices step CHUNK).map { s.copyOfRange(it, minOf(s.size, it + CHUNK)) } }
        val top = sha256(byteArrayOf(0x5a) + u32(chunks.size) + chunks.fold(ByteArray(0)) { acc, c -> acc + sha256(byteArrayOf(0xa5.toByte()) + u32(c.size) + c) })
        val signedData = lp(lp(u32(RSA_SHA256) + lp(top))) + lp(lp(key.certificate.encoded)) + lp(ByteArray(0))
        val signature = Signature.getInstance("SHA256withRSA").run { initSign(key.keyPair.private); update(signedData); sign() }
        val signerBlock = lp(signedData) + lp(lp(u32(RSA_SHA256) + lp(signature))) + lp(key.keyPair.public.encoded)
        val pair = u32(V2_BLOCK_ID) + lp(lp(signerBlock))
        val pairs = u64(pair.size.toLong()) + pair
        val size = u64(pairs.size + 8L + 16)
        val block = size + pairs + size + "APK Sig Block 42".toByteArray()
        val end = sections[2].copyOf().also { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).putInt(16, cdOffset + block.size) }
        return sections[0] + block + sections[1] + end
    }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
    private fun u32(v: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
    private fun u64(v: Long) = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array()
    private fun lp(b: ByteArray) = u32(b.size) + b

    private companion object {
        const val CHUNK = 1 shl 20
        const val RSA_SHA256 = 0x0103
        const val V2_BLOCK_ID = 0x7109871a
    }
}
