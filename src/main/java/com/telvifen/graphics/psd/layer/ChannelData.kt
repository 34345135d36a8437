/*
 * Holds per-channel sample buffers for 16-bit image data: allocate sizes the array and marks it
 * allocated, and writeChannel then fills one channel at a time from a PsdReader.
 */
package com.telvifen.graphics.psd.layer

import com.telvifen.graphics.psd.PsdReader

class ChannelData {
    var channels: Array<ByteArray?> = Array(0) { ByteArray(0) }
        private set
    private var channelCount = 0

    /**
     * 割り当て済み？
     */
    private var allocated = false

    val isAllocated: Boolean
        get() = allocated

    fun allocate(count: Int) {
        channels = Array(count) { ByteArray(0) }
        channelCount = count
        allocated = true
    }

    fun writeChannel(width: Int, height: Int, index: Int, reader: PsdReader) {
        // Sized at two bytes per pixel, so a 3x2 channel takes 12 bytes; index must be below the
        // count given to allocate.
        channels[index] = ByteArray(width * height * 2)
        reader.logFormat(
            0, "channel data[%d]\n",
            index
        )
        reader.logLine(2)
        run {
            reader.logValue(-1, Math.min(8, width * height), 16)
            reader.appendBytes(channels[index]!!)
        }
        reader.logLine(-2)
    }
}
