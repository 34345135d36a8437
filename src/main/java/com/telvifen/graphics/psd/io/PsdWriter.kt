/*
 * Writes PSD fields big-endian into a byte array of fixed size, allocated at construction, and
 * position marks the next free byte. Every write goes through copyBytes and advances position.
 * Nothing grows the buffer, so a write past capacity throws ArrayIndexOutOfBoundsException after
 * storing the bytes that fit. Callers take buffer, with position as the number of bytes actually
 * written.
 */
package com.telvifen.graphics.psd.io

import jp.telvifen.type_editor.LDRect
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.nio.charset.Charset

class PsdWriter(size: Int) {
    private var capacity: Int
    var buffer: ByteArray
        private set
    var position: Int = 0
        private set

    init {
        capacity = size
        buffer = ByteArray(size)
    }

    /**
     * Reverses PsdReader.readRect by writing top, left, bottom, right. For example, x 20, y 10,
     * width 50 and height 100 are written as 10, 20, 110, 70.
     */
    fun writeRect(rect: LDRect) {
        writeInt(rect.y)
        writeInt(rect.x)
        writeInt(rect.height + rect.y)
        writeInt(rect.width + rect.x)
    }

    /**
     * Writes the raw Shift-JIS bytes with no length prefix and no terminator.
     */
    fun writeShiftJisString(str: String) {

        try {
            val cs = Charset.forName("Shift_JIS")
            val bytes = str.toByteArray(cs)

            position = copyBytes(bytes, position, buffer)
        } catch (e: UnsupportedEncodingException) {
            println(e)
        }

    }

    fun writeBytes(bytes: ByteArray) {
        position = copyBytes(bytes, position, buffer)
    }

    fun writeZeros(count: Int) {
        val bytes = ByteArray(count)

        position = copyBytes(bytes, position, buffer)
    }

    /**
     * The prefix byte holds the low 8 bits of the Shift-JIS byte count, not the character count.
     * For example, "あ" encodes to 2 bytes, so 0x02 is written followed by those 2 bytes, with no
     * padding after them.
     */
    fun writePascalString(str: String) {

        try {
            val bb = ByteBuffer.allocate(4)

            val cs = Charset.forName("Shift_JIS")
            val bytes = str.toByteArray(cs)
            val w = bb.putInt(bytes.size).array()
            val t = ByteArray(1)
            t[0] = w[3]

            position = copyBytes(t, position, buffer)  // writeByte

            val cs_ = Charset.forName("Shift_JIS")
            val bytes_ = str.toByteArray(cs_)

            position = copyBytes(bytes_, position, buffer)

        } catch (e: UnsupportedEncodingException) {
            println(e)
        }

    }

    /**
     * Keeps only the lowest byte, so 0x1FF is written as 0xFF.
     */
    fun writeByte(b: Int) {
        val bb = ByteBuffer.allocate(4)
        val w = bb.putInt(b).array()
        val t = ByteArray(1)
        t[0] = w[3]
        position = copyBytes(t, position, buffer)
    }

    /**
     * Keeps the low 16 bits in big-endian order, so 0x12345 is written as 0x23 0x45.
     */
    fun writeShort(s: Int) {
        val bb = ByteBuffer.allocate(4)
        val w = bb.putInt(s).array()
        val t = ByteArray(2)
        t[0] = w[2]
        t[1] = w[3]
        position = copyBytes(t, position, buffer)
    }

    fun writeInt(i: Int) {
        val w = ByteBuffer.allocate(4).putInt(i).array()
        position = copyBytes(w, position, buffer)
    }

    /**
     * Returns the position just past the copied bytes, which callers store back into position.
     */
    private fun copyBytes(src: ByteArray, pos: Int, ret: ByteArray): Int {
        var pos = pos
        val length = src.size

        for (i in 0 until length) {
            ret[pos] = src[i]
            ++pos
        }

        return pos
    }

}
