/*
 * Reads a keyed block as two leading values plus whatever its declared length leaves after them,
 * and writes the values and then the payload. If length is 24 and the two reads consume 8 bytes,
 * remaining is 16; a remaining of zero or less leaves payload null.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class SizedDataBlock(len: Int, key: String) : AdditionalLayerInfo(len, key) {
    private var offset = 0
    private var count = 0
    private var payload: ByteArray? = null

    override fun read(reader: PsdReader) {

        val startPos = reader.position

        offset = reader.offset
        count = reader.offset
        val readSize = reader.position - startPos

        val remaining = length - readSize
        if (remaining > 0) {
            payload = ByteArray(remaining)
            reader.appendBytes(payload!!)
        }

    }

    override fun write(writer: PsdWriter) {
        writer.writeInt(offset)
        writer.writeInt(count)

        if (payload != null) {
            writer.writeBytes(payload!!)
        }
    }
}
