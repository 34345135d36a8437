/*
 * Carries one integer of additional layer info: read stores whatever the reader's getOffset
 * returns, and write emits that value with writeInt.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class IntLayerInfo(len: Int, key: String) : AdditionalLayerInfo(len, key) {
    private var value: Int = 0

    override fun read(reader: PsdReader) {
        this.value = reader.getOffset()
    }

    override fun write(writer: PsdWriter) {
        writer.writeInt(value)
    }
}
