/*
 * Reads and writes a fixed-layout record: four int edges, two reserved blocks, depth and
 * opacityLevel, then a third reserved block, in the same order in both directions.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

internal class BoundsInfo : BinaryRecord() {
    private var top: Int = 0
    private var left: Int = 0
    private var bottom: Int = 0
    private var right: Int = 0
    /**
     * The reserved arrays pass through unchanged, and their preset sizes of 10, 8 and 10 set how
     * many bytes each block spans; read hands these same arrays to appendBytes.
     */
    private var reservedA: ByteArray = ByteArray(10)
    private var reservedB: ByteArray = ByteArray(8)
    private var depth: Int = 0
    private var opacityLevel: Int = 0
    private var reservedC: ByteArray = ByteArray(10)

    override fun read(reader: PsdReader) {
        top = reader.intValue
        left = reader.intValue
        bottom = reader.intValue
        right = reader.intValue
        reader.appendBytes(reservedA)
        reader.appendBytes(reservedB)
        depth = reader.size
        opacityLevel = reader.size
        reader.appendBytes(reservedC)
    }

    override fun write(writer: PsdWriter) {
        writer.writeInt(top)
        writer.writeInt(left)
        writer.writeInt(bottom)
        writer.writeInt(right)
        writer.writeBytes(reservedA)
        writer.writeBytes(reservedB)
        writer.writeByte(depth)
        writer.writeByte(opacityLevel)
        writer.writeBytes(reservedC)
    }
}
