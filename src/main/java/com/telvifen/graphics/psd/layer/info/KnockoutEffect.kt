/*
 * Stores a 4-byte knockout record: one knockout byte, then three bytes kept exactly as read.
 * create builds one with key "knko", length 4 and three zero bytes.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class KnockoutEffect(len: Int, key: String) : AdditionalLayerInfo(len, key) {
    private var knockout: Int = 0
    lateinit var data: ByteArray

    /**
     * This constructor sets data, so write works without a prior read. The primary constructor
     * leaves data unset until read, and calling write before that throws.
     */
    constructor(
        len: Int,
        key: String,
        knockout: Int
    ) : this(len, key) {
        this.knockout = knockout
        this.data = ByteArray(3)
    }

    override fun read(reader: PsdReader) {
        this.knockout = reader.getSize()
        ByteArray(3).let {
            reader.appendBytes(it)
            this.data = it
        }
    }

    override fun write(writer: PsdWriter) {
        writer.writeByte(this.knockout)
        writer.writeBytes(this.data)
    }

    companion object {
        fun create(knockout: Int) = KnockoutEffect(
            4, "knko", knockout
        )
    }
}
