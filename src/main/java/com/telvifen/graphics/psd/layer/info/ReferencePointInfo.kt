/*
 * Carries an int array written as shorts. read always fills eight values, while write emits every
 * element of referencePoint, so an array passed to create sets how many are written.
 * referencePoint must be set by read or a constructor before write.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

internal class ReferencePointInfo : AdditionalLayerInfo {
    constructor(length: Int, key: String) : super(length, key)

    constructor(length: Int, key: String, refPoint: IntArray) : this(length, key) {
        referencePoint = refPoint
    }

    lateinit var referencePoint: IntArray

    override fun read(reader: PsdReader) {
        val bounds = IntArray(8)
        for (i in 0 until 8) {
            bounds[i] = reader.shortValue
        }
        this.referencePoint = bounds
    }

    override fun write(writer: PsdWriter) {
        for (bounds in referencePoint) {
            writer.writeShort(bounds)
        }
    }

    companion object {
        fun create(refPoint: IntArray): ReferencePointInfo {
            return ReferencePointInfo(16, "fxrp", refPoint)
        }
    }
}
