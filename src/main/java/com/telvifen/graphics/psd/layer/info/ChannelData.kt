/*
 * Reads one channel record from a PsdReader and writes it back in the same field order, keeping
 * the bytes after the header as an opaque array. read must run before write, because bounds and
 * data are lateinit and write uses both.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter
import jp.telvifen.type_editor.LDRect

class ChannelData {

    private var channelId = 0
    private var dataLength = 0
    private var unused = 0
    lateinit var bounds: LDRect
    private var depth = 0
    private var compression = 0
    lateinit var data: ByteArray

    fun read(reader: PsdReader) {

        val startPos = reader.position

        channelId = reader.offset
        dataLength = reader.offset
        unused = reader.offset

        bounds = reader.rect

        depth = reader.offset
        compression = reader.size

        // The difference is the number of bytes the header reads consumed. With dataLength 100 and
        // a 30-byte header, 70 bytes are read into data.
        val offset = reader.position - startPos

        // dataLength includes the header fields read above
        if (dataLength > offset) {
            data = ByteArray(dataLength - offset)
            reader.appendBytes(data)
        } else {
            data = ByteArray(0)
        }

    }

    fun write(writer: PsdWriter) {

        writer.writeInt(channelId)
        writer.writeInt(dataLength)
        writer.writeInt(unused)

        writer.writeRect(bounds)

        writer.writeInt(depth)

        writer.writeByte(compression)

        if (this.data.size > 0) {
            writer.writeBytes(data)
        }

    }

}
