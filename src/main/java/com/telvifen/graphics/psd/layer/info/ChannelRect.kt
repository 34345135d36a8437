/*
 * Stores one 14-byte channel entry as raw bytes, 8 for position and 6 extra, and writes them back
 * in that order without interpreting them.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class ChannelRect {
    private var position = ByteArray(8)
    private var extra = ByteArray(6)

    fun read(reader: PsdReader) {
        reader.appendBytes(this.position)
        reader.appendBytes(this.extra)
    }

    fun write(writer: PsdWriter) {
        writer.writeBytes(this.position)
        writer.writeBytes(this.extra)
    }
}
