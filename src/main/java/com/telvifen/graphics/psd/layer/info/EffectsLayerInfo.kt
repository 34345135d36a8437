/*
 * Parses a versioned list of effect entries, each a 4-character signature and a 4-character key
 * followed by a record whose class the key selects. Three parallel lists keep the entries in file
 * order, and write replays version, count and every entry from them.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class EffectsLayerInfo(len: Int, key: String) : AdditionalLayerInfo(len, key) {
    private var version: Int = 0
    private var count: Int = 0
    private val signatures: MutableList<String> = ArrayList<String>()
    private val keys: MutableList<String> = ArrayList<String>()
    private val effects: MutableList<BinaryRecord> = ArrayList<BinaryRecord>()

    override fun read(reader: PsdReader) {
        this.version = reader.getRemaining()
        this.count = reader.getRemaining()
        for (i in 0..<this.count) {
            val s: String = reader.readFixedString(4)
            val s2: String = reader.readFixedString(4)
            signatures.add(s)
            keys.add(s2)
            var binaryRecord: BinaryRecord? = null
            // The key alone picks the parser, so both "dsdw" and "isdw" yield a PlacementRecord.
            // Each record then consumes its own bytes, which means the next signature starts right
            // after it.
            when (s2) {
                "bevl" -> binaryRecord = LayerMaskInfo()
                "cmnS" -> binaryRecord = RectangleData()
                "dsdw", "isdw" -> binaryRecord = PlacementRecord()
                "iglw" -> binaryRecord = InnerGlowEffect()
                "oglw" -> binaryRecord = BoundsInfo()
                "sofi" -> binaryRecord = PlacementBlock()
                else -> print("Not supported effects layer info key.")
            }
            binaryRecord!!.read(reader)
            effects.add(binaryRecord)
        }
    }

    override fun write(writer: PsdWriter) {
        writer.writeShort(this.version)
        writer.writeShort(this.count)
        // signatures, keys and effects are indexed together up to count, so all three must hold at
        // least count items.
        for (i in 0..<this.count) {
            writer.writeShiftJisString(signatures[i])
            writer.writeShiftJisString(keys[i])
            effects[i].write(writer)
        }
    }
}
