/*
 * Reads and writes the fixed 26-byte PSD file header: signature, version, six reserved bytes,
 * channel count, height, width, depth and color mode. read checks for the "8BPS" signature,
 * version 1 and color mode 3, and calls reader.fail when any of these differs. write emits the
 * fields in the same order, so a header that was read can be written back field for field.
 */
package com.telvifen.graphics.psd.header

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter
import app.text.Messages

class Header {

    /// constructor

    constructor(
        width: Int,
        height: Int,
        channel: Int,
        version: Int,
        depth: Int,
        colorMode: Int
    ) {
        this.width = width
        this.height = height
        this.version = version
        this.depth = depth
        this.colorMode = colorMode
        this.channelCount = channel
    }

    /**
     * The no-argument constructor leaves every field at 0, for read to fill in one by one.
     */
    constructor()

    var version = 0

    var channelCount = 0

    var width = 0

    var height = 0

    var depth = 0

    var colorMode = 0

    fun getHeaderSize(): Int {
        // 4 signature + 2 version + 6 reserved + 2 channels + 4 height + 4 width + 2 depth + 2
        // color mode = 26 bytes, which is also the writer's buffer size.
        return 4 + 2 + 6 + 2 + 4 + 4 + 2 + 2
    }

    fun write(): ByteArray {
        val writer = PsdWriter(getHeaderSize())
        writer.writeShiftJisString("8BPS")
        writer.writeShort(version)
        // Six zero bytes fill the reserved area that read skips over.
        writer.writeZeros(6)

        //numChannels
        writer.writeShort(channelCount)

        //imageHeight
        writer.writeInt(height)

        //imageWidth
        writer.writeInt(width)

        //depth
        writer.writeShort(depth)

        //colorMode
        writer.writeShort(colorMode)

        // writer.position should equal the 26 from getHeaderSize; any other count means a field
        // was written with the wrong width.
        println("Header write data: " + writer.position + "/" + getHeaderSize())
        return writer.buffer
    }

    companion object {

        fun read(reader: PsdReader): Header {
            val header = Header()

            val _pos = reader.position
            reader.logFormat(0, "Header\n")
            reader.logLine(4)

            //Psdファイル以外が指定された
            if ("8BPS" != reader.readFixedString(4)) {
                // A file whose first four bytes are not "8BPS" goes to reader.fail with an empty
                // message.
                reader.fail("")
            }

            //version 1 : PSD or 2 : PSB?  -> PSDのみ、PSBは対応しない
            header.version = reader.remaining

            // Version 1 is the only one accepted; a value of 2, for example, goes to reader.fail
            // with that number in the message.
            if (header.version != 1) {
                reader.fail("Not supported PSD version : ${header.version}")
            }

            //6個の予約領域は読まないで飛ばす
            reader.skip(6)

            header.channelCount = reader.remaining
            reader.logFormat(
                -2,
                "ret.numChannels :: %d\n",
                header.channelCount
            )

            // Height comes before width, the same order write uses, so swapping these two reads
            // would swap the image dimensions.
            header.height = reader.offset
            reader.logFormat(
                -4,
                "ret.imageHeight :: %s \n",
                "" + header.height
            )

            header.width = reader.offset
            reader.logFormat(
                -4,
                "ret.imageWidth :: %s \n",
                "" + header.width
            )

            //8,16,32
            header.depth = reader.remaining
            reader.logFormat(
                -2,
                "ret.depth :: %s \n",
                "" + header.depth
            )

            //3 = RGBカラー
            header.colorMode = reader.remaining
            // Color mode 3 is the only one accepted; any other value, such as 4, goes to
            // reader.fail with a translated message.
            if (header.colorMode != 3) {
                reader.fail(Messages.translateText("RGBカラー以外は未対応です"))
            }
            reader.logFormat(
                -2,
                "colorMode :: %s \n",
                "" + header.colorMode
            )

            reader.logFormat(0, "- value and pos is correct -\n")

            println(
                "Read Header:" + (reader.position - _pos)
            )
            reader.logLine(-4)

            return header
        }
    }
}
