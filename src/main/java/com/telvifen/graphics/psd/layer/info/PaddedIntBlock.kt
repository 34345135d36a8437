package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

/**
 * A 4-byte value followed by padding up to the block length ("tsly": transparency shapes layer,
 * whose first byte is the flag and the other three are padding).
 */
class PaddedIntBlock(len: Int, key: String) : AdditionalLayerInfo(len, key) {
    var value = 0
    private var padding = ByteArray(0)

    override fun read(reader: PsdReader) {
        value = reader.offset
        // Whatever follows the first 4 bytes is kept and written back unchanged; a length under 4
        // keeps none.
        padding = ByteArray(maxOf(0, length - 4))
        reader.appendBytes(padding)
    }

    override fun write(writer: PsdWriter) {
        writer.writeInt(value)
        writer.writeBytes(padding)
    }
}
