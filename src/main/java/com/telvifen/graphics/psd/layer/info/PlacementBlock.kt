/*
 * Reads a fixed-layout record: two values, a four-character tag, ten reserved bytes, two more
 * values and ten further reserved bytes. write emits them in exactly that order. The reserved
 * arrays are filled on read and written back as read, and bottom and right go out with writeByte.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class PlacementBlock : BinaryRecord() {
    private var top = 0
    private var left = 0
    private var tag = ""
    private var reserved = ByteArray(10)
    private var bottom = 0
    private var right = 0
    private var reserved2 = ByteArray(10)

    override fun read(reader: PsdReader) {

        top = reader.offset
        left = reader.offset

        tag = reader.readFixedString(4)

        reader.appendBytes(reserved)

        bottom = reader.size
        right = reader.size

        reader.appendBytes(reserved2)
    }

    override fun write(writer: PsdWriter) {
        writer.writeInt(top)
        writer.writeInt(left)
        writer.writeShiftJisString(tag)
        writer.writeBytes(reserved)
        writer.writeByte(bottom)
        writer.writeByte(right)
        writer.writeBytes(reserved2)
    }

}
