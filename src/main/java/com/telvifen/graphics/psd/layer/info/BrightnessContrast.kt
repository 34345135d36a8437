/*
 * Body of the "brit" block: brightness, contrast and mean value read through mark and written as
 * shorts, then a lab-colour value read through size and written as a byte.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class BrightnessContrast(length :Int, key: String) : AdditionalLayerInfo(length,key) {
    private var brightness=0
    private var contrast=0
    private var meanValue=0
    private var labColor=0



    override fun read(reader: PsdReader) {
        brightness=reader.mark
        contrast=reader.mark
        meanValue=reader.mark
        labColor=reader.size
        // The padding byte is not stored; write emits a zero in its place.
        reader.skip(1)
    }

    override fun write(writer: PsdWriter){
        with(writer) {
            writeShort(brightness)
            writeShort(contrast)
            writeShort(meanValue)
            writeByte(labColor)
            writeZeros(1)
        }
    }


}
