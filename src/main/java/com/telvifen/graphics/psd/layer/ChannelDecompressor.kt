/*
 * Inflates zlib-compressed channel data. decodeChannels runs inflate over every channel only when
 * predictionEnabled is set and the first three channels are non-empty; otherwise it returns the
 * input unchanged. inflate gathers its output pieces in the shared chunks list and joins them at
 * the end, so calls must not overlap on one instance.
 */
package com.telvifen.graphics.psd.layer

import java.util.zip.DataFormatException
import java.util.zip.Inflater

class ChannelDecompressor {
    private val chunks = mutableListOf<ByteArray>()
    var predictionEnabled = false
    var decoded: Array<ByteArray?> = arrayOfNulls(0)
        private set

    /**
     * Requires at least three channels. decoded is only updated when inflating actually happens.
     */
    fun decodeChannels(channels: Array<ByteArray?>): Array<ByteArray?> {
        if (channels[0]!!.isEmpty() ||
            channels[1]!!.isEmpty() ||
            channels[2]!!.isEmpty() ||
            !predictionEnabled
        ) return channels

        val result = arrayOfNulls<ByteArray>(channels.size)
        for (c in channels.indices) {
            result[c] = inflate(channels[c]!!)
        }
        decoded = result
        return result
    }

    fun inflate(data: ByteArray): ByteArray {
        val inflater = Inflater()
        inflater.setInput(data)

        var buffer = ByteArray(100 * 1024)
        var total = 0
        try {
            while (!inflater.finished()) {
                val read = inflater.inflate(buffer)
                if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    chunks.clear()
                    throw DataFormatException("Truncated or incomplete compressed channel data")
                }
                // Trimming keeps each chunk exactly as long as what one inflate call produced, so
                // total and the joined result carry no padding.
                if (read < buffer.size) buffer = buffer.sliceArray(0 until read)
                chunks += buffer
                total = Math.addExact(total, buffer.size)
                buffer = ByteArray(100 * 1024)
            }
        } catch (e: ArithmeticException) {
            chunks.clear()
            throw DataFormatException("Compressed channel data too large")
        } finally {
            inflater.end()
        }

        // concat
        val result = ByteArray(total)
        var pos = 0
        for (chunk in chunks) {
            System.arraycopy(chunk, 0, result, pos, chunk.size)
            pos += chunk.size
        }
        chunks.clear()
        return result
    }
}
