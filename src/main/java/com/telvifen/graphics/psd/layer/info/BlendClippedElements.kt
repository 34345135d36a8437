/*
 * Block holding one clipped-blending value read through reader.size and written as a byte, plus
 * three trailing bytes kept as read so write reproduces them.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class BlendClippedElements(len: Int, key: String) :AdditionalLayerInfo(len,key) {

    private var blendClippedElements :Int = 0
    lateinit var data: ByteArray

    //for create new
    constructor (len: Int, key: String, blendClipped: Int) : this(len, key) {
        blendClippedElements = blendClipped
        data = ByteArray(3)
    }

    override fun read(reader: PsdReader) {
        blendClippedElements = reader.size
        val tmp =ByteArray(3)
        reader.appendBytes(tmp)
        data = tmp
    }

    override fun write(writer: PsdWriter) {
        writer.writeByte(blendClippedElements)
        writer.writeBytes(data)
    }
    companion object Factory {
        fun create(blendclipped: Int): BlendClippedElements {
            // Length 4 covers the value byte and the three zeroed data bytes of a new block.
            return BlendClippedElements(4,"clbl",blendclipped )
        }
    }
}
