/*
 * Stores a keyed block whose body is exactly eight bytes, read whole regardless of length and
 * written back as is. The factory builds one with length 8 and key "lclr" from the given bytes;
 * write needs color to be set by read or by that constructor.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class SolidColorBlock(len: Int, key: String) : AdditionalLayerInfo(len, key) {
    lateinit var color: ByteArray

    constructor(len: Int, key: String, color: ByteArray) : this(len, key) {
        this.color = color
    }

    override fun read(reader: PsdReader) {
        val data = ByteArray(8)
        reader.appendBytes(data)
        this.color = data
    }

    override fun write(writer: PsdWriter) {
        writer.writeBytes(color)
    }

    companion object SolidColorBlockFactory {
        fun create(color: ByteArray): SolidColorBlock {
            return SolidColorBlock(8, "lclr", color)
        }
    }
}
