/*
 * Round-trips a header of version, depth and count, two 6-byte rectangles and a run of ChannelRect
 * entries. Read and write walk the same field order, so the output matches the input layout while
 * the two stay in step.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class ChannelBoundsInfo(len: Int, key: String) : AdditionalLayerInfo(len, key) {
    private var version = 0
    private var depth = 0
    private var count = 0
    private var rectA = ByteArray(6)
    private var rectB = ByteArray(6)
    private val channels: MutableList<ChannelRect> = mutableListOf()

    override fun read(reader: PsdReader) {
        this.version = reader.getRemaining()
        this.depth = reader.getSize()
        this.count = reader.getSize()
        reader.appendBytes(this.rectA)
        reader.appendBytes(this.rectB)
        // Exactly six ChannelRect entries are read here, while write emits every entry held in
        // channels.
        for (i in 0..5) {
            val channelRect = ChannelRect()
            channelRect.read(reader)
            channels.add(channelRect)
        }
    }

    override fun write(writer: PsdWriter) {
        writer.writeShort(this.version)
        writer.writeByte(this.depth)
        writer.writeByte(this.count)
        writer.writeBytes(this.rectA)
        writer.writeBytes(this.rectB)
        for (item in channels) {
            item.write(writer)
        }
    }
}
