/*
 * Reads and writes a layer mask record: a 4-byte size, a rectangle, a default color byte and a
 * flags byte, then a tail whose form depends on the flags and the size. When parameters.read or
 * parameters.write reports true, the record ends there. Otherwise a size of 20 means 2 padding
 * bytes, and any other size means a second color, flags byte and rectangle. computeSize follows
 * the same three branches, so it matches what toBytes writes. A size of 0 yields no mask from
 * read.
 */
package com.telvifen.graphics.psd.layer

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter
import jp.telvifen.type_editor.LDRect

class LayerMask {

    var dataSize = 0
    lateinit var bounds: LDRect
    var defaultColor = 0
    var flags = 0
    val parameters = LayerFlags()
    lateinit var realBounds: LDRect
    var realDefaultColor = 0
    var realFlags = 0

    /**
     * 4 for the size field, plus 18 for the rectangle, color and flags bytes.
     */
    fun computeSize(): Int {
        var size = 4
        if (dataSize != 0) {
            size += 18
            if (parameters.isVersionAtLeast16(flags)) {
                size = parameters.computeSize(size)
            } else if (dataSize == 20) {
                // Size 20 gives 4 + 18 + 2 = 24, which is the size field plus 20.
                size += 2
            } else {
                // The second color, flags byte and rectangle take another 18.
                size += 18
            }
        }
        return size
    }

    fun toBytes(): ByteArray {
        val buffer = PsdWriter(computeSize())
        buffer.writeInt(dataSize)
        if (dataSize != 0) {
            buffer.writeRect(bounds)
            buffer.writeByte(defaultColor)
            buffer.writeByte(flags)
            // A true result means the flag parameters complete the record.
            if (parameters.write(flags, buffer)) {
                return buffer.buffer
            }
            if (dataSize == 20) {
                buffer.writeBytes(ByteArray(2));
            } else {
                buffer.writeByte(realDefaultColor)
                buffer.writeByte(realFlags)
                buffer.writeRect(realBounds)
            }
        }
        return buffer.buffer
    }

    companion object {


        fun read(doc: PsdReader, layerInfo2: LayerInfo2): LayerMask? {
            val layerMask = LayerMask()
            doc.logFormat(0, "LayerMask\n")
            doc.logLine(4)
            try {
                layerMask.dataSize = doc.readOffset()
                doc.logFormat(-4, "sizeOfData :: %s\n", "" + layerMask.dataSize)
                if (layerMask.dataSize == 0) {
                    // A zero size yields no LayerMask at all, and callers receive null.
                    return null
                }
                layerMask.bounds = doc.readRect()
                layerMask.defaultColor = doc.readUnsignedByte()
                layerMask.flags = doc.readUnsignedByte()
                if (layerMask.parameters.read(doc, layerMask.flags)) {
                    return layerMask
                } else if (layerMask.dataSize == 20) {
                    // The 2 padding bytes of the 20-byte form are skipped unread.
                    doc.skip(2);
                } else {
                    layerMask.realDefaultColor = doc.readUnsignedByte()
                    layerMask.realFlags = doc.readUnsignedByte()
                    layerMask.realBounds = doc.readRect()
                }
            } finally {
                doc.logLine(-4)
            }
            return layerMask
        }
    }
}
