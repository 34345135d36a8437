/*
 * Holds only the length of a PSD color mode data section. read takes the length from the reader
 * and skips that many bytes; write emits the length followed by the same number of zero bytes. The
 * section's contents are therefore never kept.
 */
package com.telvifen.graphics.psd.colormode

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class ColorModeData {

    var dataLength = 0

    fun getTotalSize(): Int {
        // Four bytes for the length field plus the body; for example, a dataLength of 768 gives
        // 772.
        return 4 + dataLength
    }

    fun write(): ByteArray {
        val writer = PsdWriter(getTotalSize())
        writer.writeInt(dataLength)
        // The body is written as zeros because read never stores the original bytes.
        writer.writeZeros(dataLength)

        println("ColorModeData write data: " + writer.position + "/" + (4 + dataLength))
        return writer.buffer
    }

    companion object {

        fun read(reader: PsdReader): ColorModeData {
            val ret = ColorModeData()

            val _pos = reader.position
            reader.logFormat(0, "ColorModeData\n")
            reader.logLine(4)

            ret.dataLength = reader.offset

            //カラーモードデータの中身は読まないで飛ばす
            val pos = reader.position
            reader.skip(ret.dataLength)

            if (reader.checkString(pos + ret.dataLength)) {
                reader.logFormat(0, "- value and pos is correct -\n")
            }

            println("Read ColorModeData:" + (reader.position - _pos))
            reader.logLine(-4)
            return ret
        }
    }
}
