/*
 * Holds a fixed 10-byte block followed by one value: read fills the array and takes the value via
 * getMark, and write emits the same bytes and then the value as a short.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class ByteBlockInfo(len: Int, key: String) : AdditionalLayerInfo(len, key) {
    private val data: ByteArray = ByteArray(10)
    private var value: Int = 0

    override fun read(reader: PsdReader) {
        reader.appendBytes(this.data)
        this.value = reader.getMark()
    }

    override fun write(writer: PsdWriter) {
        writer.writeBytes(data)
        writer.writeShort(this.value)
    }
}
