/*
 * Reads one curve entry: an index, a point count and then pointCount pairs of values, but the
 * pairs only when existRGB has a nonzero slot at that index; write mirrors the same test.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class CurveData(
    private var existRGB: IntArray
) {
    private var index: Int = 0
    private var pointCount: Int = 0
    private lateinit var points: Array<IntArray?>

    fun read(reader: PsdReader) {
        this.index = reader.getMark()
        this.pointCount = reader.getMark()
        // index must fall within existRGB or this throws; when the slot is zero, points stays
        // uninitialized and write skips it through the same test.
        if (this.existRGB[this.index] != 0) {
            this.points = arrayOfNulls<IntArray>(this.pointCount)
            for (i in 0..<this.pointCount) {
                this.points[i] = intArrayOf(reader.getMark(), reader.getMark())
            }
        }
    }

    fun write(writer: PsdWriter) {
        writer.writeShort(this.index)
        writer.writeShort(this.pointCount)
        if (this.existRGB[this.index] != 0) {
            for (i in 0..<this.pointCount) {
                writer.writeShort(this.points[i]!![0])
                writer.writeShort(this.points[i]!![1])
            }
        }
    }
}
