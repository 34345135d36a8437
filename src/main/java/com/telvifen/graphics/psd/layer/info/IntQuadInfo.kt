/*
 * Stores four values, each read with reader.size and written back with writeByte in the same index
 * order, 0 to 3.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

internal class IntQuadInfo(length: Int, key: String) : AdditionalLayerInfo(length, key) {

    private var values: IntArray = IntArray(4)

    override fun read(reader: PsdReader) {
        for (i in 0 until 4) {
            values[i] = reader.size
        }
    }

    override fun write(writer: PsdWriter) {
        for (i in 0 until 4) {
            writer.writeByte(values[i])
        }
    }
}
