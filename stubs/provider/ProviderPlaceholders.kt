package com.selleren.ntplayer.stubs.provider

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Stand-in media for the IPTV provider stand-in, made in code so nothing is fetched: a tiny
 * MPEG-TS clip, a one-segment HLS playlist pointing at it, and solid-colour PNG artwork.
 */
object ProviderPlaceholders {
    /** A valid MPEG-TS stream: a PAT, a PMT of one program without elementary streams, then null packets. */
    fun clip(): ByteArray {
        val pat = packet(0x0000, intArrayOf(0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00))
        val pmt = packet(0x1000, intArrayOf(0x02, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x00, 0xF0, 0x00))
        return (listOf(pat, pmt) + List(8) { packet(0x1FFF, null) }).reduce(ByteArray::plus)
    }

    /** An HLS media playlist whose one segment is the same stream as a .ts clip. */
    fun hlsPlaylist(file: String): ByteArray =
        "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\n${file.substringBeforeLast('.')}.ts\n#EXT-X-ENDLIST\n"
            .toByteArray()

    /** A poster-shaped PNG of one colour, taken from the requested name so each artwork differs. */
    fun png(name: String): ByteArray {
        val image = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, WIDTH, HEIGHT, IntArray(WIDTH * HEIGHT) { name.hashCode() and 0xFFFFFF }, 0, WIDTH)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun packet(pid: Int, section: IntArray?): ByteArray {
        val bytes = ByteArray(188) { 0xFF.toByte() }
        bytes[0] = 0x47
        bytes[1] = ((if (section == null) 0x00 else 0x40) or (pid shr 8)).toByte()
        bytes[2] = pid.toByte()
        bytes[3] = 0x10
        if (section != null) {
            bytes[4] = 0
            section.forEachIndexed { index, value -> bytes[5 + index] = value.toByte() }
            val crc = crc32(bytes, 5, 5 + section.size)
            for (index in 0..3) bytes[5 + section.size + index] = (crc ushr (24 - 8 * index)).toByte()
        }
        return bytes
    }

    /** MPEG-2 CRC-32 (polynomial 0x04C11DB7, not reflected), which closes every PSI section. */
    private fun crc32(bytes: ByteArray, from: Int, to: Int): Int {
        var crc = -1
        for (index in from until to) {
            crc = crc xor ((bytes[index].toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }

    private const val WIDTH = 120
    private const val HEIGHT = 180
}
