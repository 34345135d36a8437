/*
 * Keeps a list of items in five parallel arrays indexed together: id, type, a single value, a data
 * length in offsetArray, and the data bytes. read takes an item count and checks it, allocates the
 * arrays, then reads each item header, skips 3 bytes and reads that many data bytes. write mirrors
 * this, using writeZeros(3) for the skipped bytes. The count constructor builds empty items and
 * presets item 0.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter
import java.io.IOException

internal class MetadataBlock : AdditionalLayerInfo {

    constructor(length: Int, key: String) : super(length, key)

    constructor(length: Int, key: String, count: Int) : this(length, key) {
        // ToDo: マジックナンバー
        allocate(count)
        for (i in 0 until count) {
            dataArray[i] = ByteArray(0)
        }
        // count must be at least 1, or these item-0 assignments go out of bounds; allocate above
        // runs after the field initializers, so the count it sets is kept.
        dataArray[0] = byteArrayOf(
            0x00, 0x00, 0x00, 0x10, 0x00, 0x00, 0x00, 0x01,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x08,
            0x6d, 0x65, 0x74, 0x61, 0x64, 0x61, 0x74, 0x61,
            0x00, 0x00, 0x00, 0x01,
            0x00, 0x00, 0x00, 0x09,
            0x6c, 0x61, 0x79, 0x65, 0x72, 0x54, 0x69, 0x6d, 0x65, 0x64, 0x6f, 0x75, 0x62,
            0x41, 0xd6.toByte(), 0x0b, 0x06, 0x3b, 0x3c, 0x1a.toByte(),
            0x61, 0x00,
        )
        idArray[0] = 0x3842494D
        typeArray[0] = 0x63757374
        // 52 equals the byte count of the preset array, so the data length written matches the
        // bytes that follow.
        offsetArray[0] = 52
    }

    private var count: Int = 0
    lateinit var idArray: IntArray
    lateinit var typeArray: IntArray
    lateinit var sizeArray: IntArray
    lateinit var offsetArray: IntArray
    lateinit var dataArray: Array<ByteArray?>

    fun allocate(n: Int) {
        count = n
        idArray = IntArray(count)
        typeArray = IntArray(count)
        sizeArray = IntArray(count)
        offsetArray = IntArray(count)
        dataArray = arrayOfNulls(count)
    }

    override fun read(reader: PsdReader) {
        val n = reader.intValue
        // Caps the count at length / 16 using integer division, so with length 72 at most 4 items
        // pass; a negative count is refused too.
        if (n < 0 || n > length / 16) {
            throw IOException("Invalid metadata item count: $n")
        }
        allocate(n = n)
        for (i in 0 until count) {
            idArray[i] = reader.intValue
            typeArray[i] = reader.intValue
            sizeArray[i] = reader.size
            reader.skip(3)
            offsetArray[i] = reader.intValue
            // offsetArray holds each item's data length, which must lie between 0 and length
            // before it sizes the buffer.
            if (offsetArray[i] < 0 || offsetArray[i] > length) {
                throw IOException("Invalid metadata item size: ${offsetArray[i]}")
            }
            val bytes = ByteArray(offsetArray[i])
            reader.appendBytes(bytes)
            dataArray[i] = bytes
        }
    }

    override fun write(writer: PsdWriter) {
        writer.writeInt(count)
        for (i in 0 until count) {
            writer.writeInt(idArray[i])
            writer.writeInt(typeArray[i])
            writer.writeByte(sizeArray[i])
            writer.writeZeros(3)
            writer.writeInt(offsetArray[i])
            writer.writeBytes(dataArray[i]!!)
        }
    }

    companion object {
        fun create(count: Int): MetadataBlock {
            return MetadataBlock(72, "shmd", count)
        }
    }
}
