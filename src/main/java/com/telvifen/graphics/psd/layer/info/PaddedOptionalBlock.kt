/*
 * Reads a keyed block as a data array of length minus two bytes followed by two padding bytes, and
 * writes both back; toBytes wraps that body in a signature, key and length header. With length 10,
 * data gets 8 bytes, padding gets 2, and toBytes writes 8 as the stored length.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class PaddedOptionalBlock(len: Int, key: String) : AdditionalLayerInfo(len, key) {
    private var data: ByteArray? = null
    private var padding = ByteArray(2)

    override fun read(reader: PsdReader) {

        if (length > 0) {
            data = ByteArray(length - 2)
            reader.appendBytes(data!!)
            reader.appendBytes(padding)
        }
    }

    override fun write(writer: PsdWriter) {
        if (data != null) {
            writer.writeBytes(data!!)
            writer.writeBytes(padding)
        }
    }

    override fun toBytes(): ByteArray {
        val psdWriter = PsdWriter(size)
        psdWriter.writeShiftJisString("8BIM")
        psdWriter.writeShiftJisString(key)

        // the stored length leaves out the two padding bytes
        psdWriter.writeInt(this.length - 2)

        write(psdWriter)

        return psdWriter.buffer
    }
}
