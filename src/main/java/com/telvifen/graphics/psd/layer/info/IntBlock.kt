/*
 * Holds a keyed block whose body is a single value, read from the reader and written back with
 * writeInt.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class IntBlock(len: Int, key: String) : AdditionalLayerInfo(len, key) {
    private var value = 0

    override fun read(reader: PsdReader) {
        value = reader.offset
    }

    override fun write(writer: PsdWriter) {
        writer.writeInt(value)
    }
}
