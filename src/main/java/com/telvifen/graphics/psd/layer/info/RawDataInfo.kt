/*
 * Keeps the whole body as length raw bytes and writes them back unchanged; when length is zero or
 * negative, nothing is read and write emits nothing.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

internal class RawDataInfo(length: Int, key: String) : AdditionalLayerInfo(length, key) {

    private var data: ByteArray? = null

    override fun read(reader: PsdReader) {
        if (length > 0) {
            data = ByteArray(length)
            reader.appendBytes(data!!)
        }
    }

    override fun write(writer: PsdWriter) {
        data?.let {
            writer.writeBytes(it)
        }
    }
}
