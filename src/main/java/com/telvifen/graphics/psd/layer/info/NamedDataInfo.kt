/*
 * Reads a name and two ints, then keeps whatever remains of length as an opaque payload that write
 * copies back after the same header.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

internal class NamedDataInfo(length: Int, key: String) : AdditionalLayerInfo(length, key) {

    private var name: String? = null
    private var typeCode: Int = 0
    private var extraValue: Int = 0
    private var payload: ByteArray? = null

    override fun read(reader: PsdReader) {
        val startPointer: Int = reader.position

        name = reader.readFixedString(4)
        typeCode = reader.intValue
        extraValue = reader.intValue

        val endPointer: Int = reader.position
        // Consumed bytes are measured by position: with length 20 and 12 bytes read, an 8-byte
        // payload follows. If the header used all of length, payload stays null and write adds
        // nothing.
        if (length > endPointer - startPointer) {
            payload = ByteArray(length - (endPointer - startPointer))
            reader.appendBytes(payload!!)
        }
    }

    override fun write(writer: PsdWriter) {
        writer.writeShiftJisString(name!!)
        writer.writeInt(typeCode)
        writer.writeInt(extraValue)
        payload?.let {
            writer.writeBytes(it)
        }
    }
}
