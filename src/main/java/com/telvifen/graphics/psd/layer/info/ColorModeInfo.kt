/*
 * Parses and re-emits one additional-layer-info block made of four integer header fields, two
 * strings, an optional palette and a run of layer records. write emits the fields in the same
 * order read consumes them, so the two must change together. Both do nothing when length is zero
 * or negative.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter
import java.nio.charset.Charset

internal class ColorModeInfo(length: Int, key: String) : AdditionalLayerInfo(length, key) {

    private var version: Int = 0
    private var channels: Int = 0
    private var colorMode: Int = 0
    private var depth: Int = 0
    private var name: String? = null
    private var caption: String? = null
    /**
     * read fills this and write emits it only when colorMode is 2; otherwise it stays zeroed.
     */
    private val palette: ByteArray = ByteArray(768)
    private val entries: ArrayList<LayerRecord> = ArrayList()

    override fun read(reader: PsdReader) {
        if (length > 0) {
            // Lets the loop below measure bytes consumed against length.
            val startPointer: Int = reader.position
            version = reader.intValue
            channels = reader.intValue
            colorMode = reader.intValue
            depth = reader.intValue
            name = reader.readCString(offsetAlign = 2)
            caption = reader.readCString(offsetAlign = 2)

            if (colorMode == 2) {
                reader.appendBytes(palette)
            }

            var position: Int = reader.position
            // Reads records until the bytes consumed since startPointer reach length; with length
            // 100 and 60 consumed, another record is read.
            while (length > position - startPointer) {
                val layerRecord = LayerRecord()
                layerRecord.read(reader)
                entries.add(layerRecord)
                position = reader.position
            }
        }
    }

    override fun write(writer: PsdWriter) {
        if (length > 0) {
            writer.writeInt(version)
            writer.writeInt(channels)
            writer.writeInt(colorMode)
            writer.writeInt(depth)
            // Each string is padded to an even length, its length byte included, as read pads it.
            writer.writePascalString(name!!)
            // A 3-byte name gives 1 - 1 = 0 zeros; a 4-byte name gives 1.
            writer.writeZeros(1 - name!!.toByteArray(Charset.forName("Shift_JIS")).size % 2)
            writer.writePascalString(caption!!)
            writer.writeZeros(1 - caption!!.toByteArray(Charset.forName("Shift_JIS")).size % 2)

            if (colorMode == 2) {
                writer.writeBytes(palette)
            }

            for (entry in entries) {
                entry.write(writer)
            }
        }
    }
}
