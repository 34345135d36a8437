/*
 * Reads and writes a fixed-layout layer info record: a type, a 29-row table of five values, a
 * name, a flag, a count and extra rows; write emits them in read's order, with numbers as shorts.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class LayerInfo(len: Int, key: String) : AdditionalLayerInfo(len, key) {
    private var type: Int = 0
    private lateinit var channels: Array<IntArray>
    lateinit var name: String
    private var flag: Int = 0
    private var count: Int = 0
    private lateinit var extras: Array<IntArray>

    override fun read(reader: PsdReader) {
        this.type = reader.getRemaining()
        this.channels = Array(29) { IntArray(5) { reader.getMark() } }
        this.name = reader.readFixedString(4)
        this.flag = reader.getRemaining()
        this.count = reader.getRemaining()
        // Rows beyond the first 29: a count of 31 adds two rows of five values, and any count up
        // to 29 adds none.
        this.extras = Array((count - 29).coerceAtLeast(0)) { IntArray(5) { reader.getMark() } }
    }

    override fun write(writer: PsdWriter) {
        writer.writeShort(type)
        for (list in channels) {
            for (value in list) {
                writer.writeShort(value)
            }
        }
        writer.writeShiftJisString(name)
        writer.writeShort(flag)
        writer.writeShort(count)
        for (ex in extras) {
            for (value in ex) {
                writer.writeShort(value)
            }
        }
    }
}
