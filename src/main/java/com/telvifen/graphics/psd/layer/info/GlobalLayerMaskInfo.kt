/*
 * Models the global layer mask block as a length prefix, followed, when the length is positive, by
 * a color space, two color components, opacity and kind. parse reads the block with logging and
 * leaves the reader at the end of the declared block. size gives the buffer size that toBytes
 * fills when it rebuilds the block.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class GlobalLayerMaskInfo {
    var length: Int = 0
    var colorSpace: Int = 0
    var colorComp1: Int = 0
    var colorComp2: Int = 0
    var opacity: Int = 0
    var kind: Int = 0

    /**
     * The 4 covers the length field itself; length 13 gives 17, and a zero or negative length
     * gives 4.
     */
    fun size(): Int {
        var result: Int = 0
        result += 4
        if (this.length > 0) {
            result += this.length
        }
        return result
    }

    fun toBytes(): ByteArray {
        val writer = PsdWriter(this.size())
        writer.writeInt(this.length)
        // A zero length writes only the prefix, which matches parse stopping right after reading
        // it.
        if (this.length > 0) {
            writer.writeShort(this.colorSpace)
            writer.writeInt(this.colorComp1)
            writer.writeInt(this.colorComp2)
            writer.writeShort(this.opacity)
            writer.writeByte(this.kind)
        }
        return writer.buffer
    }

    companion object {
        fun read(reader: PsdReader): GlobalLayerMaskInfo = parse(reader)

        fun parse(reader: PsdReader): GlobalLayerMaskInfo {
            val result = GlobalLayerMaskInfo()

            reader.logFormat(0, "GlobalLayerMask_42\n")
            reader.logLine(4)

            reader.position
            // The try/finally keeps logLine(4) and logLine(-4) paired, including on the early
            // return for a zero length.
            try {
                result.length = reader.getOffset()
                reader.logFormat(-4, "length :: %s\n", "" + result.length)

                val h2 = reader.position

                if (result.length == 0) {
                    return result
                }

                result.colorSpace = reader.getRemaining()
                reader.logFormat(-2, "overlayColorSpace :: %s\n", "" + result.colorSpace)

                result.colorComp1 = reader.getOffset()
                result.colorComp2 = reader.getOffset()
                reader.logFormat(-4, "colorComp1 :: %s\n", "" + result.colorComp1)
                reader.logFormat(-4, "colorComp2 :: %s\n", "" + result.colorComp2)

                result.opacity = reader.getRemaining()
                reader.logFormat(-4, "opacity :: %s\n", "" + result.opacity)

                result.kind = reader.getSize()

                // Seeking from h2, the position just after the length field, skips any bytes that
                // the declared length covers beyond the fields read.
                reader.seek(h2 + result.length)
            } finally {
                reader.logLine(-4)
            }
            return result
        }
    }
}
