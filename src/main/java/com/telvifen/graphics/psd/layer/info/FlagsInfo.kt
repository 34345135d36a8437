/*
 * Holds one int flags value as additional layer info, read with intValue and written with
 * writeInt.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

internal class FlagsInfo : AdditionalLayerInfo {

    private var flags: Int = 0

    constructor(length: Int, key: String) : super(length, key)

    constructor(length: Int, key: String, flags: Int) : this(length, key) {
        this.flags = flags
    }

    override fun read(reader: PsdReader) {
        flags = reader.intValue
    }

    override fun write(writer: PsdWriter) {
        writer.writeInt(flags)
    }

    companion object {
        /**
         * Builds the record under key lspf with length 4, matching the single int that write
         * emits.
         */
        fun create(flags: Int): FlagsInfo {
            return FlagsInfo(4, "lspf", flags)
        }
    }
}
