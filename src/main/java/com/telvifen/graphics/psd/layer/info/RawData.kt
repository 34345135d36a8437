/*
 * Holds a run of bytes taken from a PsdReader. The companion's read delegates to create, which
 * fills an array of the given length and records that length.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdException
import com.telvifen.graphics.psd.PsdReader

class RawData {

    private var length = 0
    lateinit var data: ByteArray

    companion object RawDataFactory {
        fun read(reader: PsdReader, length: Int): RawData = create(reader, length)

        fun create(reader: PsdReader, length: Int): RawData {
            val raw = RawData()
            raw.data = ByteArray(length)
            try {
                reader.appendBytes(raw.data)
            } catch (e: PsdException) {
                throw e
            }

            raw.setLength(length)
            return raw
        }
    }

    fun setLength(length: Int) {
        this.length = length
    }

    fun getSize(): Int {
        return this.data.size
    }

    fun toBytes(): ByteArray {
        val ba = ByteArray(getSize())

        copyInto(this.data, 0, ba)

        return ba
    }

    /**
     * Copies every byte of bytes into buf starting at index i and returns the index just past the
     * last one, so copying 3 bytes from 0 returns 3.
     */
    private fun copyInto(bytes: ByteArray, i: Int, buf: ByteArray): Int {
        var i = i
        val length = bytes.size

        for (j in 0..length - 1) {
            buf[i] = bytes[j]
            i++
        }

        return i
    }

}
