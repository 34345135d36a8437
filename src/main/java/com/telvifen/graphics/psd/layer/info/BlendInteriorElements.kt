/*
 * Block holding one interior-blending value read through reader.size and written as a byte,
 * followed by three stored bytes that write repeats unchanged.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class BlendInteriorElements(len: Int, key: String) :AdditionalLayerInfo(len,key) {

    private var blendInteriorElements: Int = 0

    //無駄データを格納
    lateinit var data: ByteArray

    //for create new
    constructor (len: Int, key: String, blendInterior: Int) : this(len, key) {
        blendInteriorElements = blendInterior
        data = ByteArray(3)
    }

    override fun read(reader: PsdReader) {
        blendInteriorElements = reader.size
        val tmp =ByteArray(3)
        reader.appendBytes(tmp)
        data = tmp
    }

    override fun write(writer: PsdWriter) {
        writer.writeByte(blendInteriorElements)
        writer.writeBytes(data)
    }

    companion object Factory {
        fun create(blendInterior: Int): BlendInteriorElements {
            // New blocks get key "infx", length 4 for the value plus three data bytes, and zeroed
            // data.
            return BlendInteriorElements(4, "infx", blendInterior )
        }
    }
}
