package com.selleren.ntplayer.core.network

import java.io.FilterInputStream
import java.io.InputStream

/**
 * Counts bytes as they are read, so a body whose length was not declared still stops at
 * [maxBytes]; reading past it throws BodyLimitException.
 */
internal class LimitedInputStream(
    stream: InputStream,
    private val maxBytes: Long,
) : FilterInputStream(stream) {
    /**
     * Only bytes actually returned are counted, so end of stream (-1) and empty reads add nothing.
     */
    private var consumed = 0L

    override fun read(): Int = super.read().also { if (it >= 0) count(1) }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        super.read(buffer, offset, length).also { if (it > 0) count(it) }

    private fun count(bytes: Int) {
        consumed += bytes
        // A body of exactly maxBytes passes; the first byte beyond it throws.
        if (consumed > maxBytes) throw BodyLimitException()
    }
}
