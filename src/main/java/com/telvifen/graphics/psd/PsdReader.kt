/*
 * Wraps a binary reader over one byte array and carries the target document while the section
 * readers parse. Most reads advance the shared position, whether called as methods or through
 * property getters. Each access to size, remaining, offset, mark, rect, intValue or shortValue
 * therefore consumes bytes, while position only reports where the reader is. The silent flag turns
 * off logValue, logFormat and logLine, and strict is only stored here. fail turns a problem into a
 * PsdException tagged with the current offset.
 */
package com.telvifen.graphics.psd

import com.telvifen.graphics.psd.io.PsdReader as PsdBinaryReader
import jp.telvifen.type_editor.LDRect
import jp.lanlanex.util.ColorText
import jp.lanlanex.util.Tracer

class PsdReader(buf: ByteArray, doc: CPsdDocument) {
    private val reader: PsdBinaryReader

    val document: CPsdDocument


    /**
     * 詳細ログを表示しない
     */
    var silent: Boolean = false


    /**
     * 厳格解析フラグ
     */
    var strict: Boolean = false

    init {
        reader = PsdBinaryReader(buf)
        document = doc
    }

    /**
     * readerライブラリのwrapper
     */
    fun appendBytes(bs: ByteArray) {
        reader.readBytes(bs)
    }

    fun readFixedString(length: Int): String {
        return reader.readString(length)
    }

    fun readCString(offsetAlign: Int): String {
        return reader.readAlignedString(offsetAlign)
    }

    /**
     * Delegates to checkPosition with the given length and expected string, and value defaults to
     * empty.
     */
    fun checkString(chkFixedLen: Int, value: String = ""): Boolean {
        return reader.checkPosition(chkFixedLen, value)
    }

    /**
     * Calls skipPadding rather than reading an int, and returns whatever skipPadding returns.
     */
    fun readInt(padableOrAlign: Int, multi: Int): Int {
        return reader.skipPadding(padableOrAlign, multi)
    }

    /**
     * Reads one unsigned byte, so the result is 0 to 255.
     */
    fun getSize(): Int {
        return reader.readUnsignedByte()
    }

    /**
     * Reads an unsigned 16-bit value, 0 to 65535.
     */
    fun getRemaining(): Int {
        return reader.readUnsignedShort()
    }

    fun getOffset(): Int {
        return reader.readInt()
    }

    /**
     * Reads a signed 16-bit value widened to Int, so 0xFFFF gives -1.
     */
    fun getMark(): Int {
        return reader.readShort().toInt()
    }

    fun getRect(): LDRect {
        return reader.readRect()
    }

    fun getPosition(): Int {
        return reader.position
    }

    /**
     * Returns the reader's lastLength without moving the position.
     */
    fun getFlags(): Int {
        return reader.lastLength
    }

    /*
     * Property forms of the reads above, as the section readers use them
     */
    val size: Int
        /**
         * Each access performs a fresh read. The JvmName keeps this getter from clashing on the
         * JVM with the getSize() method; the other properties below do the same.
         */
        @JvmName("sizeValue") get() = getSize()

    val remaining: Int
        @JvmName("remainingValue") get() = getRemaining()

    val offset: Int
        @JvmName("offsetValue") get() = getOffset()

    val mark: Int
        @JvmName("markValue") get() = getMark()

    val rect: LDRect
        @JvmName("rectValue") get() = getRect()

    /**
     * Unlike the other properties, this one only reports the position and reads nothing.
     */
    val position: Int
        @JvmName("positionValue") get() = getPosition()

    /** Reads a signed 32-bit value. */
    val intValue: Int
        get() = reader.readInt()

    /** Reads an unsigned 16-bit value. */
    val shortValue: Int
        get() = reader.readUnsignedShort()

    fun readOffset(): Int = reader.readInt()

    fun readInt(): Int = reader.readInt()

    fun readShort(): Int = reader.readShort().toInt()

    fun readUnsignedByte(): Int = reader.readUnsignedByte()

    fun readRect(): LDRect = reader.readRect()

    /**
     * Skips the padding that aligns a block of [size] bytes to [align]; returns the bytes skipped.
     */
    fun readPadding(size: Int, align: Int): Int = reader.skipPadding(size, align)

    /**
     * Passes an empty expected string.
     */
    fun checkPosition(end: Int): Boolean = reader.checkPosition(end, "")

    /**
     * Moves the shared position, which every later read and the logFormat offsets follow.
     */
    fun seek(pos: Int) {
        reader.position = pos
    }

    fun skip(chkFixedLen: Int) {
        reader.skip(chkFixedLen)
    }

    /**
     * Always throws. Example: a failure at position 4096 appends " @ 0x" and then
     * ColorText.toHex(4096) to the message.
     */
    fun fail(msg: String) {
        throw PsdException(msg + " @ 0x" + ColorText.toHex(reader.position))
    }

    fun logValue(relatedChunk: Int, value: Int, arrayFlagOrZero: Int) {
        if (silent) {
            return
        }
        reader.dump(relatedChunk, value, arrayFlagOrZero)
    }

    fun logFormat(relatedChunk: Int, format: String, vararg args: Any) {
        if (silent) {
            return
        }
        // A non-negative relatedChunk points ahead of the position and dumps 8 bytes. A negative
        // one points back and dumps that many bytes. Example: at position 100 with -4, bytes 96 to
        // 99 are dumped.
        val logPos = getPosition() + relatedChunk
        val len = if (relatedChunk >= 0) 8 else -relatedChunk
        val str = String.format(format, *args)
        // Trailing empty lines are dropped. If nothing remains, as for empty text, the text is
        // printed as it is.
        val msgs = str.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (msgs.isEmpty()) {
            System.out.printf(str)
            return
        }

        // Only the first line carries the position and the hex dump, and ">>" marks a forward
        // chunk. Later lines are just padded to 40 columns.
        val format = if (relatedChunk >= 0) "%-40s >> %d(%06X) %s\n" else "%-40s %d(%06X) %s\n"
        System.out.printf(format, msgs.get(0), logPos, logPos, reader.hexDump(logPos, len))

        var i = 1
        while (i < msgs.size) {
            System.out.printf("%-40s\n", msgs.get(i))
            i++
        }
    }

    fun logLine(line: Int) {
        if (silent) {
            return
        }

        Tracer.trace(line)
    }
}
