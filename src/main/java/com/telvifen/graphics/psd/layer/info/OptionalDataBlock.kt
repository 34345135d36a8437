/*
 * Reads a keyed block as a mode value followed by the rest of its declared length as raw bytes,
 * and writes mode and then those bytes. If the mode read already covers length, extraData remains
 * null and only mode is written back.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class OptionalDataBlock(len: Int, key: String) : AdditionalLayerInfo(len, key) {
    private var mode = 0
    private var extraData: ByteArray? = null

    override fun read(reader: PsdReader) {

        val startPos = reader.position
        mode = reader.offset
        val offset = reader.position - startPos

        if (length > offset) {
            extraData = ByteArray(length - offset)
            reader.appendBytes(extraData!!)
        }
    }

    override fun write(writer: PsdWriter) {
        writer.writeInt(mode)
        if (extraData != null) {
            writer.writeBytes(extraData!!)
        }
    }
}
