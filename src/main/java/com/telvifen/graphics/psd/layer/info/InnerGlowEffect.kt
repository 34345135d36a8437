/*
 * Reads and writes a binary effect record field by field: four ints, reserved blocks of 10 and 8
 * bytes, an opacity byte, a blend-mode byte and an optional tail.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class InnerGlowEffect : BinaryRecord() {
    private var top: Int = 0
    private var left: Int = 0
    private var bottom: Int = 0
    private var right: Int = 0

    private var reserved1 = ByteArray(10)
    private var reserved2 = ByteArray(8)

    private var opacity: Int = 0
    private var blendMode: Int = 0

    private var size: Int = 0
    private var color = ByteArray(10)

    override fun read(reader: PsdReader) {
        this.top = reader.getOffset()
        this.left = reader.getOffset()
        this.bottom = reader.getOffset()
        this.right = reader.getOffset()

        reader.appendBytes(this.reserved1)
        reader.appendBytes(this.reserved2)

        this.opacity = reader.getSize()
        this.blendMode = reader.getSize()

        // The tail, a size byte plus a 10-byte color, is present only when the second int (stored
        // in left) is 2. write applies the same test, so the output keeps the layout that was
        // read.
        if (this.left == 2) {
            this.size = reader.getSize()
            reader.appendBytes(this.color)
        }
    }

    override fun write(writer: PsdWriter) {
        writer.writeInt(this.top)
        writer.writeInt(this.left)
        writer.writeInt(this.bottom)
        writer.writeInt(this.right)
        writer.writeBytes(this.reserved1)
        writer.writeBytes(this.reserved2)
        writer.writeByte(this.opacity)
        writer.writeByte(this.blendMode)
        if (this.left == 2) {
            writer.writeByte(this.size)
            writer.writeBytes(this.color)
        }
    }
}
