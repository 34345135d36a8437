/*
 * Round-trips one layer mask data block: a header, a raw run of twice dataLength bytes, counted
 * lists of BoundsData and TripleBlock entries, a fixed run of trailing shorts and ints, and any
 * bytes left before the declared length. read measures every size from startPosition. write emits
 * the same fields in the same order, so an unchanged object reproduces its input.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class LayerMaskData(len: Int, key: String) : AdditionalLayerInfo(len, key) {
    private var version = 0
    private var colorMode = 0
    private var bitDepth = 0
    private var dataLength = 0
    lateinit var data: ByteArray

    private var sectionCount = 0
    private val sections: MutableList<BoundsData> = mutableListOf()

    private var tableCount = 0
    private val tables: MutableList<WritableBlock> = mutableListOf()

    /**
     * Holds the bytes between the last parsed field and the end of the block; it stays empty when
     * the fields fill the block exactly.
     */
    private var remainder = ByteArray(0)
    /**
     * The reader position when read began; both available and the remainder size are length minus
     * the bytes consumed since this point.
     */
    private var startPosition = 0

    private var trailingShort1 = 0
    private var trailingShort2 = 0
    private var trailingShort3 = 0
    private var trailingShort4 = 0
    private var trailingInt1 = 0
    private var trailingShort5 = 0
    private var trailingShort6 = 0
    private var trailingInt2 = 0
    private var trailingShort7 = 0
    private var trailingInt3 = 0
    private var trailingInt4 = 0
    private var trailingInt5 = 0
    private var trailingInt6 = 0
    private var trailingShort8 = 0

    override fun read(reader: PsdReader) {
        if (length > 0) {
            this.startPosition = reader.position
            this.version = reader.getRemaining()
            this.colorMode = reader.getSize()
            this.bitDepth = reader.getSize()

            this.dataLength = reader.getOffset()
            // available is what the block still holds after the header. If 92 bytes remain, a
            // dataLength up to 46 passes and 47 throws IllegalArgumentException.
            val available = length - (reader.position - this.startPosition)
            // toLong keeps the doubling from overflowing Int, so a huge dataLength fails the check
            // instead of wrapping to a small or negative size.
            require(this.dataLength >= 0 && this.dataLength.toLong() * 2 <= available) {
                "Invalid layer mask data length: ${this.dataLength}"
            }
            this.data = ByteArray(this.dataLength * 2)
            reader.appendBytes(this.data)

            this.sectionCount = reader.getRemaining()
            // Each BoundsData reads its own bytes in turn, and sectionCount is kept so that write
            // emits the same number.
            repeat (this.sectionCount) {
                BoundsData().let {
                    it.read(reader)
                    sections.add(it)
                }
            }

            this.tableCount = reader.getRemaining()
            repeat (this.tableCount) {
                TripleBlock().let {
                    it.read(reader)
                    tables.add(it)
                }
            }

            // These fourteen fields are read as a fixed sequence of shorts and ints and written
            // back in exactly that sequence; reordering either side shifts every field after it.
            this.trailingShort1 = reader.getRemaining()
            this.trailingShort2 = reader.getRemaining()
            this.trailingShort3 = reader.getRemaining()
            this.trailingShort4 = reader.getRemaining()
            this.trailingInt1 = reader.getOffset()
            this.trailingShort5 = reader.getRemaining()
            this.trailingShort6 = reader.getRemaining()
            this.trailingInt2 = reader.getOffset()
            this.trailingShort7 = reader.getRemaining()
            this.trailingInt3 = reader.getOffset()
            this.trailingInt4 = reader.getOffset()
            this.trailingInt5 = reader.getOffset()
            this.trailingInt6 = reader.getOffset()
            this.trailingShort8 = reader.getRemaining()

            // Bytes left over in the block are kept as they are
            if (length != (reader.position - this.startPosition)) {
                this.remainder = ByteArray(length - (reader.position - this.startPosition))
                reader.appendBytes(this.remainder)
            }
        }
    }

    override fun write(writer: PsdWriter) {
        // This matches read, which leaves data unset when length is not positive, so returning
        // here also avoids touching the lateinit field.
        if (length <= 0) return
        writer.writeShort(this.version)
        writer.writeByte(this.colorMode)
        writer.writeByte(this.bitDepth)
        writer.writeInt(this.dataLength)
        writer.writeBytes(this.data)
        writer.writeShort(this.sectionCount)
        // sectionCount and tableCount index the lists, which hold exactly that many entries after
        // read.
        repeat (this.sectionCount) { this.sections[it].write(writer) }
        writer.writeShort(this.tableCount)
        repeat (this.tableCount) { this.tables[it].write(writer) }
        writer.writeShort(this.trailingShort1)
        writer.writeShort(this.trailingShort2)
        writer.writeShort(this.trailingShort3)
        writer.writeShort(this.trailingShort4)
        writer.writeInt(this.trailingInt1)
        writer.writeShort(this.trailingShort5)
        writer.writeShort(this.trailingShort6)
        writer.writeInt(this.trailingInt2)
        writer.writeShort(this.trailingShort7)
        writer.writeInt(this.trailingInt3)
        writer.writeInt(this.trailingInt4)
        writer.writeInt(this.trailingInt5)
        writer.writeInt(this.trailingInt6)
        writer.writeShort(this.trailingShort8)
        if (this.remainder.isNotEmpty()) {
            writer.writeBytes(this.remainder)
        }
    }
}
