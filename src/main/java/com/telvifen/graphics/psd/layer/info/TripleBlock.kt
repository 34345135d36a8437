/*
 * Reads two values and then a third through reader.remaining, and writes the first two with
 * writeInt and the third with writeShort. read is a plain method here, since WritableBlock
 * declares only write.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class TripleBlock : WritableBlock() {
    private var first = 0
    private var second = 0
    private var third = 0

    fun read(reader: PsdReader) {
        first = reader.offset
        second = reader.offset
        third = reader.remaining
    }

    override fun write(writer: PsdWriter) {
        writer.writeInt(first)
        writer.writeInt(second)
        writer.writeShort(third)
    }
}
