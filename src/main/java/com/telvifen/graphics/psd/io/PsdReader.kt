/*
 * Reads big-endian integers, rectangles and Shift-JIS strings in sequence from an in-memory PSD
 * byte array, and every read advances the shared cursor position. Callers parse by reading fields
 * in file order. skip and skipPadding move the cursor without reading, and checkPosition snaps it
 * to a section's expected end so that parsing can continue. lastLength holds the byte count of the
 * most recent string read. dump and hexDump print or format byte ranges for debugging.
 */
package com.telvifen.graphics.psd.io

import com.telvifen.graphics.psd.PsdException
import jp.telvifen.type_editor.LDRect
import jp.lanlanex.util.ColorText
import jp.lanlanex.util.DebugFlags
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class PsdReader(private val data: ByteArray) {

    /**
     * 現在読み出し位置
     */
    var position: Int = 0
    private var debugEnabled = false
    /**
     * Only readString and readAlignedString set this, so other reads leave the previous value in
     * place.
     */
    var lastLength: Int = 0
        private set

    /**
     * Fills all of ret. If the range runs past data, the copy throws before position moves, and
     * the error is reported with the offset in hex and decimal, then rethrown wrapped in
     * PsdException.
     */
    fun readBytes(ret: ByteArray) {
        try {
            System.arraycopy(data, position, ret, 0, ret.size)
            position += ret.size
        } catch (t: Throwable) {
            System.err.printf("error @%06X (%d) \nread( byte[] ret )  @@PSDBytes\n" + "\tbuf.length = " + data.size + "\n" + "\tret.length = " + ret.size + "\n" + "\tcopy pos( " + position + " -> " + (position + ret.size) + " )\n", position, position)
            throw PsdException(t)
        }

    }

    /**
     * The mask turns byte 0xFF into 255, not -1. There is no bounds check, so a read past the end
     * throws ArrayIndexOutOfBoundsException.
     */
    fun readUnsignedByte(): Int = data[position++].toInt() and 0xff

    fun readUnsignedShort(): Int {
        // unsigned short
        var ret = data[position++].toInt() and 0xff shl 8 or (data[position++].toInt() and 0xff)
        return ret
    }

    fun readInt(): Int {
        // signed int
        var ret = data[position++].toInt() and 0xff shl 24 or (data[position++].toInt() and 0xff shl 16) or (data[position++].toInt() and 0xff shl 8) or (data[position++].toInt() and 0xff)
        return ret
    }

    fun readShort(): Short {
        // signed short
        var ret = data[position++].toInt() and 0xff shl 8 or (data[position++].toInt() and 0xff)
        // The 16-bit value is narrowed to a Short, so the bytes FF FE give -2 instead of 65534.
        return ret.toShort()
    }

    fun readRect(): LDRect {
        val top: Int
        val left: Int
        val bottom: Int
        val right: Int

        top = readInt()
        left = readInt()
        bottom = readInt()
        right = readInt()

        // The PSD order is top, left, bottom, right, converted to left, top, width, height. For
        // example, 10, 20, 110, 70 becomes LDRect(20, 10, 50, 100).
        return LDRect(left, top, right - left, bottom - top)
    }

    fun skip(count: Int) {
        // Nothing checks the bounds, and a negative count moves the cursor backwards.
        position += count
    }

    fun readString(length: Int): String {
        val sPos = position

        val ret = try {
            // Decodes exactly length bytes with the Shift-JIS charset named in the companion
            // object.
            String(data, position, length, Charset.forName(charsetName))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            // エンコードできなかった場合は UTF-8 の String コンストラクタを使う
            String(data, position, length)
        }
        position += length
        lastLength = position - sPos
        return ret
    }

    fun readAlignedString(alignment: Int): String {
        val sPos = position
        // The string is Pascal-style: one length byte followed by that many bytes. The padding is
        // measured from sPos, so the length byte counts. For example, "ab" is 3 bytes, so
        // alignment 4 adds 1 byte and lastLength becomes 4.
        val ret = readString(readUnsignedByte())
        skipPadding(position - sPos, alignment)
        lastLength = position - sPos
        return ret
    }

    fun skipPadding(current: Int, alignment: Int): Int {

        // For example, current 5 with alignment 4 gives 3 bytes of padding. Current 8 gives 4,
        // which is reset to 0. An alignment of 0 throws ArithmeticException.
        var padding = alignment - current % alignment
        if (padding == alignment) padding = 0

        skip(padding)

        return padding
    }

    fun checkPosition(end: Int, loc: String): Boolean {
        if (position != end) {
            // A cursor exactly 2 bytes short of an end that is a multiple of 4 raises no alert,
            // but it still snaps to end and returns false.
            if (!(position + 2 == end && end % 4 == 0)) {
                // The alert prints only when both the global flag and this reader's flag are on.
                if (globalDebug and debugEnabled) {
                    if (position < end) {
                        System.out.printf("debug alert : pos(%d) < end(%d) [(%s)]\n", position, end, loc)
                    } else {
                        System.out.printf("debug alert : pos(%d) > end(%d) [(%s)]\n", position, end, loc)
                    }
                    DebugFlags.report(2, 2)
                }
            }
            // Whether the cursor fell short or overran, it jumps to end, so the next read starts
            // at the following section.
            position = end
            return false
        }
        return true
    }

    fun dump(offset: Int, length: Int, eol: Int) {
        var offset = offset
        var length = length
        if (offset < 0) offset = 0
        // A negative offset is clamped to 0, and a negative length means everything up to the end
        // of data.
        if (length < 0) length = data.size - offset

        var i = offset
        var cnt = 0
        var printable = ""
        try {
            while (i < offset + length && i < data.size) {
                System.out.printf(ColorText.toHexString(data[i]) + " ")
                printable += String(data, i, 1)
                ++cnt
                // After every eol bytes, prints that row's text with CR and LF shown as spaces,
                // then starts a new line.
                if (cnt % eol == 0) {
                    try {
                        printable = printable.replace('\n', ' ')
                        printable = printable.replace('\r', ' ')
                        System.out.printf(" : $printable")
                    } catch (ex: Exception) {
                    }

                    printable = ""
                    println()
                }
                i++
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        println()
    }

    fun hexDump(offset: Int, length: Int): String {
        return Companion.hexDump(data, offset, length)
    }

    companion object {

        /**
         * デバッグ表示するかどうか
         */
        private val globalDebug = DebugFlags.isEnabled()

        /**
         * readString decodes with this charset.
         */
        private val charsetName = "Shift-JIS"

        fun hexDump(buffer: ByteArray, from: Int, length: Int): String {

            var length = length
            // A negative length runs to the end of buffer, and output always stops at buffer's
            // end. The result is the hex bytes, then " | ", then their characters.
            if (length < 0) length = buffer.size - from

            var ascii = ""
            var ret = ""
            var i = from
            while (i < from + length && i < buffer.size) {
                ret += ColorText.toHexString(buffer[i]) + " "
                ascii += toPrintableChar(buffer[i])
                ++i
            }

            ret += " | $ascii"

            return ret
        }

        fun toPrintableChar(c: Byte): Char {
            // Maps each byte to the char with the same code, 0 to 255, and shows LF and CR as '.'
            // so that one dump stays on one line.
            var c = (c.toInt() and 0xff).toChar()
            if (c == '\n') c = '.'
            if (c == '\r') c = '.'
            return c
        }
    }

}
