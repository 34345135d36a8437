/*
 * Reads one value followed by three padding bytes, and writes the value as a single byte plus the
 * padding exactly as it was read.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class ValuePaddedBlock(len: Int, key: String) : AdditionalLayerInfo(len, key) {
    var value = 0
    private var padding = ByteArray(3)

    override fun read(reader: PsdReader) {
        value = reader.size
        reader.appendBytes(padding)
    }

    override fun write(writer: PsdWriter) {
        writer.writeByte(value)
        writer.writeBytes(padding)
    }
}
