/*
 * Keeps a block body as length raw bytes, each read as one value and stored as its low 8 bits,
 * with helpers to show the bytes as hex or view them as a big-endian int.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter
import java.nio.ByteBuffer

class RawBlock(len: Int, key: String) : AdditionalLayerInfo(len, key) {
    lateinit var data: ByteArray

    fun toHexString(): String {
        var result: String = ""
        for (i in this.data.indices) {
            // Bytes print unsigned and dash-separated, so 0x0A and 0xFF give "0A-FF".
            result += String.format("%s%02X", if (i == 0) "" else "-", this.data[i])
        }
        return result
    }

    /**
     * The bytes fill the buffer from the front, so [0x01, 0x02] yields 0x01020000; more than four
     * bytes throw BufferOverflowException.
     */
    fun toInt() = ByteBuffer.allocate(4).put(this.data).getInt(0)
    fun setInt(data: Int) {
        this.data = ByteBuffer.allocate(4).putInt(data).array()
    }

    override fun read(reader: PsdReader) {
        this.data = ByteArray(this.length)
        for (i in 0..<this.length) {
            this.data[i] = reader.getSize().toByte()
        }
    }

    override fun write(writer: PsdWriter) {
        for (i in data.indices) {
            writer.writeByte(this.data[i].toInt())
        }
    }

    companion object {}
}
