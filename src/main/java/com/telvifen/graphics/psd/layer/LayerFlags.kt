/*
 * Serializes a group of values whose presence depends on how many binary digits mask has. One
 * digit or more brings valueB, two brings valueC and valueD, three brings valueE, and four brings
 * valueF and valueG. read and write walk the fields in the same order. computeSize adds baseOffset
 * to a count of 1 for each single value and 8 for each int pair. read and write do nothing and
 * return false unless baseOffset is at least 16.
 */
package com.telvifen.graphics.psd.layer

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class LayerFlags {
    /** ビット列の長さに応じて後続の値の有無が決まるマスク */
    private var mask: Int = 0
    private var valueB: Int = 0
    private var valueC: Int = 0
    private var valueD: Int = 0
    private var valueE: Int = 0
    private var valueF: Int = 0
    private var valueG: Int = 0

    /** baseOffsetが16より小さい場合はfalseを返す */
    fun isVersionAtLeast16(baseOffset: Int): Boolean {
        if (baseOffset < 16) return false
        return true
    }

    fun computeSize(baseOffset: Int): Int {
        var length = baseOffset + 1

        // Only the digit count matters, so the highest set bit decides: mask 5 gives "101", three
        // digits, so B, C/D and E are present and computeSize returns baseOffset + 11. Mask 0
        // still yields one digit "0", and a negative mask yields 32.
        val reversedBits = Integer.toBinaryString(mask).toCharArray().reversedArray()

        if (reversedBits.size > 0) {
            length += 1
        }

        if (reversedBits.size > 1) {
            length += 8
        }

        if (reversedBits.size > 2) {
            length += 1
        }

        if (reversedBits.size > 3) {
            length += 8
        }

        return length
    }

    fun write(baseOffset: Int, writer: PsdWriter): Boolean {
        if (!isVersionAtLeast16(baseOffset)) {
            return false
        }

        writer.writeByte(mask)

        val reversedBits = Integer.toBinaryString(mask).toCharArray().reversedArray()

        if (reversedBits.size > 0) {
            writer.writeByte(valueB)
        }

        if (reversedBits.size > 1) {
            writer.writeInt(valueC)
            writer.writeInt(valueD)
        }

        if (reversedBits.size > 2) {
            writer.writeByte(valueE)
        }

        if (reversedBits.size > 3) {
            writer.writeInt(valueF)
            writer.writeInt(valueG)
        }
        return true
    }

    fun read(reader: PsdReader, baseOffset: Int): Boolean {
        if (!isVersionAtLeast16(baseOffset)) {
            return false
        }

        // mask has to be read first because its digit count picks the fields that follow, matching
        // the order write uses.
        mask = reader.size

        val reversedBits = Integer.toBinaryString(mask).toCharArray().reversedArray()

        if (reversedBits.size > 0) {
            valueB = reader.size
        }

        if (reversedBits.size > 1) {
            valueC = reader.intValue
            valueD = reader.intValue
        }

        if (reversedBits.size > 2) {
            valueE = reader.size
        }

        if (reversedBits.size > 3) {
            valueF = reader.intValue
            valueG = reader.intValue
        }

        return true
    }
}
