// Media the backend stand-in makes itself (there is no media platform, mail, QR service or AI
// here): the captcha image, the pictures a parsed link yields, an MP4-headed video body, WAV audio,
// the QR-style image of an order, drawn document pages, and the plain image and audio filters the
// cloud-tool stand-ins apply to uploads. All drawing is java.awt (headless), ASCII text only.
package com.tormeto.shuxi.stubs

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Random
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

internal object StubMedia {
    fun png(img: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()

    fun jpeg(img: BufferedImage): ByteArray {
        val rgb = BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_RGB)
        rgb.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, img.width, img.height); drawImage(img, 0, 0, null); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(rgb, "jpg", it) }.toByteArray()
    }

    fun read(bytes: ByteArray): BufferedImage? = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()

    private fun ascii(s: String) = s.map { if (it.code in 32..126) it else '?' }.joinToString("")

    private fun canvas(w: Int, h: Int, type: Int = BufferedImage.TYPE_INT_RGB): Pair<BufferedImage, java.awt.Graphics2D> {
        val img = BufferedImage(w, h, type)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        return img to g
    }

    /** The sign-in captcha: [code] in tilted digits over noise lines. */
    fun captcha(code: String, rnd: java.util.Random): BufferedImage {
        val (img, g) = canvas(150, 50)
        g.color = Color(0xF1F5F9); g.fillRect(0, 0, 150, 50)
        repeat(6) { g.color = Color(rnd.nextInt(0xAAAAAA) + 0x333333); g.drawLine(rnd.nextInt(150), rnd.nextInt(50), rnd.nextInt(150), rnd.nextInt(50)) }
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 30)
        code.forEachIndexed { i, c ->
            val t = g.transform
            g.rotate((rnd.nextDouble() - 0.5) * 0.5, 18.0 + i * 26, 25.0)
            g.color = Color(rnd.nextInt(0x777777))
            g.drawString(c.toString(), 8 + i * 26, 36)
            g.transform = t
        }
        g.dispose()
        return img
    }

    /** A picture for a parsed link: a gradient and shapes from [seed], with [lines] written on it. */
    fun picture(seed: Long, lines: List<String>, w: Int, h: Int): BufferedImage {
        val rnd = Random(seed)
        val (img, g) = canvas(w, h)
        val c1 = Color.getHSBColor(rnd.nextFloat(), 0.55f, 0.9f)
        val c2 = Color.getHSBColor(rnd.nextFloat(), 0.65f, 0.55f)
        g.paint = java.awt.GradientPaint(0f, 0f, c1, w.toFloat(), h.toFloat(), c2)
        g.fillRect(0, 0, w, h)
        repeat(14) {
            g.color = Color(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256), 90)
            val s = 20 + rnd.nextInt(w / 3)
            if (it % 2 == 0) g.fillOval(rnd.nextInt(w), rnd.nextInt(h), s, s) else g.fillRect(rnd.nextInt(w), rnd.nextInt(h), s, s / 2)
        }
        g.color = Color(255, 255, 255, 220)
        g.font = Font(Font.SANS_SERIF, Font.BOLD, maxOf(14, w / 22))
        lines.forEachIndexed { i, l -> g.drawString(ascii(l).take(40), 24, h / 2 + i * (w / 16)) }
        g.dispose()
        return img
    }

    /** An image for an order: a module grid from the pay code's digest with three finder squares (not a scannable QR code), and a caption. */
    fun qr(code: String, caption: String): BufferedImage {
        val bits = MessageDigest.getInstance("SHA-256").digest(code.toByteArray()) + MessageDigest.getInstance("SHA-256").digest(code.reversed().toByteArray())
        val n = 25; val cell = 8; val pad = 16
        val (img, g) = canvas(n * cell + pad * 2, n * cell + pad * 2 + 24)
        g.color = Color.WHITE; g.fillRect(0, 0, img.width, img.height)
        g.color = Color.BLACK
        fun finder(x: Int, y: Int) {
            g.fillRect(pad + x * cell, pad + y * cell, 7 * cell, 7 * cell)
            g.color = Color.WHITE; g.fillRect(pad + (x + 1) * cell, pad + (y + 1) * cell, 5 * cell, 5 * cell)
            g.color = Color.BLACK; g.fillRect(pad + (x + 2) * cell, pad + (y + 2) * cell, 3 * cell, 3 * cell)
        }
        for (y in 0 until n) for (x in 0 until n) {
            val inFinder = (x < 8 && y < 8) || (x >= n - 8 && y < 8) || (x < 8 && y >= n - 8)
            val i = y * n + x
            if (!inFinder && (bits[(i / 8) % bits.size].toInt() shr (i % 8) and 1) == 1) g.fillRect(pad + x * cell, pad + y * cell, cell, cell)
        }
        finder(0, 0); finder(n - 7, 0); finder(0, n - 7)
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 12)
        g.drawString(ascii(caption), pad, n * cell + pad + 18)
        g.dispose()
        return img
    }

    /** A document page preview: [title], page number and the page's text lines. */
    fun page(title: String, lines: List<String>, page: Int, pages: Int): BufferedImage {
        val (img, g) = canvas(420, 594)
        g.color = Color.WHITE; g.fillRect(0, 0, 420, 594)
        g.color = Color(0xCBD5E1); g.stroke = BasicStroke(2f); g.drawRect(1, 1, 417, 591)
        g.color = Color(0x0F172A); g.font = Font(Font.SANS_SERIF, Font.BOLD, 15)
        g.drawString(ascii(title).take(44), 24, 40)
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 11); g.color = Color(0x334155)
        lines.take(36).forEachIndexed { i, l -> g.drawString(ascii(l).take(64), 24, 72 + i * 14) }
        g.color = Color(0x64748B); g.drawString("$page / $pages", 190, 578)
        g.dispose()
        return img
    }

    fun scale(img: BufferedImage, maxSide: Int): BufferedImage {
        val k = minOf(1.0, maxSide.toDouble() / maxOf(img.width, img.height))
        val w = maxOf(1, (img.width * k).toInt()); val h = maxOf(1, (img.height * k).toInt())
        val (out, g) = canvas(w, h, BufferedImage.TYPE_INT_ARGB)
        g.drawImage(img, 0, 0, w, h, null); g.dispose()
        return out
    }

    fun mainColor(img: BufferedImage): String {
        var r = 0L; var gr = 0L; var bl = 0L; var n = 0L
        for (y in 0 until img.height step maxOf(1, img.height / 64)) for (x in 0 until img.width step maxOf(1, img.width / 64)) {
            val p = img.getRGB(x, y); r += p shr 16 and 255; gr += p shr 8 and 255; bl += p and 255; n++
        }
        return "#%02x%02x%02x".format(r / n, gr / n, bl / n)
    }

    // ---- cloud image tools (plain filters on the upload) ----

    private fun copy(img: BufferedImage, type: Int = BufferedImage.TYPE_INT_ARGB): BufferedImage =
        BufferedImage(img.width, img.height, type).also { it.createGraphics().apply { drawImage(img, 0, 0, null); dispose() } }

    /** Watermark removal: the bottom-right corner (where marks sit) is refilled from the row above it. */
    fun removeCorner(img: BufferedImage): BufferedImage {
        val out = copy(img)
        val x0 = out.width * 3 / 4; val y0 = out.height * 7 / 8
        if (y0 < 1) return out
        for (y in y0 until out.height) for (x in x0 until out.width) out.setRGB(x, y, out.getRGB(x, y0 - 1))
        return out
    }

    /** Brush refine: pixels under the mask's strokes take the mean colour of the unmasked ones. */
    fun brush(img: BufferedImage, mask: BufferedImage): BufferedImage {
        val out = copy(img)
        val m = if (mask.width == img.width && mask.height == img.height) mask
        else BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_ARGB).also { it.createGraphics().apply { drawImage(mask, 0, 0, img.width, img.height, null); dispose() } }
        fun bright(x: Int, y: Int): Boolean { val p = m.getRGB(x, y); return (p ushr 24) > 127 && ((p shr 16 and 255) + (p shr 8 and 255) + (p and 255)) > 384 }
        // Strokes are the minority: bright strokes on a dark or clear mask, or dark strokes on a white one.
        val invert = (0 until m.height step 4).sumOf { y -> (0 until m.width step 4).count { x -> bright(x, y) } } * 2 > ((m.height + 3) / 4) * ((m.width + 3) / 4)
        fun masked(x: Int, y: Int) = bright(x, y) != invert
        var r = 0L; var g = 0L; var b = 0L; var n = 0L
        for (y in 0 until out.height) for (x in 0 until out.width) if (!masked(x, y)) { val p = out.getRGB(x, y); r += p shr 16 and 255; g += p shr 8 and 255; b += p and 255; n++ }
        val fill = if (n == 0L) 0xFF808080.toInt() else (0xFF shl 24) or ((r / n).toInt() shl 16) or ((g / n).toInt() shl 8) or (b / n).toInt()
        for (y in 0 until out.height) for (x in 0 until out.width) if (masked(x, y)) out.setRGB(x, y, fill)
        return out
    }

    /** Background removal: pixels close to the border's mean colour become transparent. */
    fun removeBackground(img: BufferedImage): BufferedImage {
        val out = copy(img)
        val border = (0 until out.width).flatMap { listOf(out.getRGB(it, 0), out.getRGB(it, out.height - 1)) } +
            (0 until out.height).flatMap { listOf(out.getRGB(0, it), out.getRGB(out.width - 1, it)) }
        val br = border.map { it shr 16 and 255 }.average(); val bg = border.map { it shr 8 and 255 }.average(); val bb = border.map { it and 255 }.average()
        for (y in 0 until out.height) for (x in 0 until out.width) {
            val p = out.getRGB(x, y)
            if (abs((p shr 16 and 255) - br) + abs((p shr 8 and 255) - bg) + abs((p and 255) - bb) < 90) out.setRGB(x, y, p and 0x00FFFFFF)
        }
        return out
    }

    // ---- video and audio ----

    /** A body of exactly [size] bytes that starts like an MP4 (ftyp box), with a free box and an mdat box derived from [seedText]. */
    fun mp4(seedText: String, size: Int): ByteArray {
        val total = maxOf(size, 128)
        val buf = ByteBuffer.allocate(total).order(ByteOrder.BIG_ENDIAN)
        buf.putInt(24).put("ftyp".toByteArray()).put("isom".toByteArray()).putInt(512).put("isomiso2".toByteArray())
        val note = "shuxi stub video for $seedText".toByteArray().let { it.copyOf(minOf(it.size, total - 48)) }
        buf.putInt(8 + note.size).put("free".toByteArray()).put(note)
        buf.putInt(total - buf.position()).put("mdat".toByteArray())
        val rnd = Random(seedText.hashCode().toLong())
        while (buf.hasRemaining()) buf.put(rnd.nextInt(256).toByte())
        return buf.array()
    }

    /** [seconds] of a tone whose pitch comes from [seed], with a little noise, as 8 kHz mono samples. */
    fun tone(seed: Long, seconds: Double): ShortArray {
        val rnd = Random(seed)
        val hz = 220.0 + Math.floorMod(seed, 440L)
        return ShortArray((8000 * seconds).toInt()) { i ->
            val on = (i / 4000) % 3 != 2
            ((if (on) sin(2 * PI * hz * i / 8000) * 9000 else 0.0) + rnd.nextGaussian() * 600).toInt().coerceIn(-32768, 32767).toShort()
        }
    }

    fun wav(samples: ShortArray, rate: Int, channels: Int): ByteArray {
        val data = samples.size * 2
        val buf = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
        buf.put("data".toByteArray()).putInt(data)
        samples.forEach { buf.putShort(it) }
        return buf.array()
    }

    class Wav(val rate: Int, val channels: Int, val samples: ShortArray)

    /** 16-bit PCM WAV, or null for anything else. */
    fun readWav(bytes: ByteArray): Wav? {
        if (bytes.size < 44 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return null
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var at = 12; var rate = 0; var channels = 0; var bits = 0
        while (at + 8 <= bytes.size) {
            val id = String(bytes, at, 4); val len = buf.getInt(at + 4)
            if (id == "fmt ") { if (buf.getShort(at + 8).toInt() != 1) return null; channels = buf.getShort(at + 10).toInt(); rate = buf.getInt(at + 12); bits = buf.getShort(at + 22).toInt() }
            if (id == "data") {
                if (bits != 16 || channels < 1) return null
                val n = minOf(len, bytes.size - at - 8) / 2
                return Wav(rate, channels, ShortArray(n) { buf.getShort(at + 8 + it * 2) })
            }
            at += 8 + len + (len and 1)
        }
        return null
    }

    /** Denoise: quiet samples are gated to silence, the rest smoothed over three samples. */
    fun denoise(s: ShortArray): ShortArray {
        val peak = s.maxOfOrNull { abs(it.toInt()) } ?: 0
        val gate = peak / 12
        return ShortArray(s.size) { i ->
            val avg = (s[maxOf(0, i - 1)] + s[i] + s[minOf(s.size - 1, i + 1)]) / 3
            if (abs(avg) < gate) 0 else avg.toShort()
        }
    }

    /** Vocal split: stereo gives mid (voice) and side (rest); mono gives a low-pass and its remainder. */
    fun split(w: Wav): Pair<ShortArray, ShortArray> {
        if (w.channels >= 2) {
            val frames = w.samples.size / w.channels
            val mid = ShortArray(frames) { ((w.samples[it * w.channels] + w.samples[it * w.channels + 1]) / 2).toShort() }
            val side = ShortArray(frames) { ((w.samples[it * w.channels] - w.samples[it * w.channels + 1]) / 2).toShort() }
            return mid to side
        }
        val s = w.samples
        val low = ShortArray(s.size) { i -> ((maxOf(0, i - 4)..minOf(s.size - 1, i + 4)).sumOf { s[it].toInt() } / 9).toShort() }
        return low to ShortArray(s.size) { (s[it] - low[it]).coerceIn(-32768, 32767).toShort() }
    }

    /** Speech to text stand-in: what can be measured of the file, as text (no recognition here). */
    fun describeAudio(name: String, bytes: ByteArray): String {
        val w = readWav(bytes)
        if (w == null || w.rate <= 0) return "（替身转写）文件「$name」，大小 ${bytes.size} 字节。替身不做语音识别。"
        val frames = w.samples.size / w.channels
        val win = maxOf(1, w.rate / 10)
        val loud = (0 until frames / win).map { k -> (0 until win).sumOf { abs(w.samples[(k * win + it) * w.channels].toInt()).toLong() } / win > 1500 }
        val segments = loud.indices.count { loud[it] && (it == 0 || !loud[it - 1]) }
        return "（替身转写）文件「$name」时长约 %.1f 秒，采样率 ${w.rate} Hz，${w.channels} 声道，听到 $segments 段声音。替身不做语音识别。".format(frames.toDouble() / w.rate)
    }
}
