/*
 * Keeps a layer name as one byte block: a 4-byte big-endian character count, then the UTF-16BE
 * characters, zero-padded to a 4-byte boundary. The block is built from a String by encodeName,
 * taken as given from a ByteArray, or read from the stream at the current length. write emits it
 * unchanged, and getNameBytes and getName decode the characters back.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.regex.Pattern

class UnicodeLayerName(len: Int, key: String) : AdditionalLayerInfo(len, key) {
    private val replacement: String = ""

    private lateinit var data: ByteArray

    constructor(len: Int, key: String, name: String) : this(len, key) {
        encodeName(name)
    }

    constructor(len: Int, key: String, name: ByteArray) : this(len, key) {
        data = name
    }

    override fun read(reader: PsdReader) {
        // Sized from length, so length must already hold the block size before read is called.
        data = ByteArray(length)
        reader.appendBytes(data)
    }

    override fun write(writer: PsdWriter) {
        writer.writeBytes(data)
    }

    fun setName(value: String) {
        val bytes = value.toByteArray(Charset.forName("UTF-16BE"))
        // Covers the unpadded case; encodeName raises length further when the text needs padding.
        length = bytes.size + 4//4(String's Length)+...
        encodeName(value)
    }

    protected fun encodeName(_name: String) {
        val bytes = _name.toByteArray(Charset.forName("UTF-16BE"))
        var length = bytes.size
        // Example: "abc" is 6 bytes, padded to 8, so length becomes 12; a byte count already
        // divisible by 4 leaves this.length untouched.
        if (bytes.size % 4 != 0) {
            length = bytes.size + (4 - bytes.size % 4)// 末尾に0を４バイト境界まで詰める
            this.length = 4 + length
        }
        data = ByteArray(4 + length)
        var pos = 0
        val lenString = ByteBuffer.allocate(4).putInt(_name.length)

        for (b in lenString.array()) {
            data[pos] = b
            pos++
        }
        for (b in bytes) {
            data[pos] = b
            pos++
        }
    }

    /**
     * The UTF-16BE characters after the 4-byte character count; padding after them is left out.
     */
    fun getNameBytes(): ByteArray {
        val count = ByteBuffer.wrap(data, 0, 4).int
        // The count is in UTF-16 units of two bytes each, clamped so a bad count can neither go
        // negative nor read past the block.
        val size = (count * 2).coerceIn(0, data.size - 4)
        return data.copyOfRange(4, 4 + size)
    }

    fun getName(): String {
        val data = getNameBytes()
        var name = String(data, 0, data.size, Charset.forName("UTF-16BE"))
        if (name.isNotEmpty()) {
            val prefixPattern: Pattern = Pattern.compile("")
            val m = prefixPattern.matcher(name)
            if (m.find()) {
                name = m.replaceAll(replacement)
            }
        }
        return name
    }

    fun isUnicode(): Boolean {
        return key == "luni"
    }

    companion object {
        fun create(name: String): UnicodeLayerName {
            val bytes = name.toByteArray(Charset.forName("UTF-16BE"))
            return UnicodeLayerName(4 + bytes.size, "luni", name)
        }
    }
}
