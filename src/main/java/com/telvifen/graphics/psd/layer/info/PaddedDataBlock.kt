/*
 * Reads a keyed block's body as one raw byte array and writes that array back unchanged. A zero or
 * negative length leaves data null, so write emits nothing.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class PaddedDataBlock(len: Int, key: String) : AdditionalLayerInfo(len, key) {
    private var data: ByteArray? = null


    /**
     * Returns length as it stands, which after read includes any amount added to it there.
     */
    val size2: Int
        get() = length

    override fun read(reader: PsdReader) {

        if (length > 0) {

            if (length % 4 != 0) {
                length += length % 4
            }
            data = ByteArray(length)
            reader.appendBytes(data!!)
        }
    }

    override fun write(writer: PsdWriter) {
        if (data != null) {
            writer.writeBytes(data!!)
        }
    }
}
