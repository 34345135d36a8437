/*
 * Reads a layer's position, bounds and channel records, passing each channel to ChannelData.read
 * in stream order, and writes them back in that order. write emits the stored channelCount and
 * then every channel in the list.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter
import jp.telvifen.type_editor.LDRect

class LayerRecord {
    private var top = 0
    private var left = 0
    lateinit var bounds: LDRect
    private var channelCount = 0
    private var channels = mutableListOf<ChannelData>()

    fun read(reader: PsdReader) {

        top = reader.offset
        left = reader.offset

        bounds = reader.rect

        channelCount = reader.offset

        // two more channel records follow than the stored count
        for (ch in 0..channelCount + 2 + -1) {
            val channel = ChannelData()
            channel.read(reader)

            channels.add(channel)
        }

    }


    fun write(writer: PsdWriter) {
        writer.writeInt(top)
        writer.writeInt(left)

        writer.writeRect(bounds)

        writer.writeInt(channelCount)

        channels.forEach { channelData -> channelData.write(writer) }

    }


}
