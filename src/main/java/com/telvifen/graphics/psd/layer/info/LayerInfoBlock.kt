/*
 * Parses the layer info section: a signed layer count, then every layer's record, then every
 * layer's channel image data, and finally the links that form the group tree. Layers stay in file
 * order in layers. write and toBytes emit the same two passes back from each layer's layerInfo and
 * channelImageData.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter
import com.telvifen.graphics.psd.layer.ChannelImageData
import com.telvifen.graphics.psd.layer.Layer
import com.telvifen.graphics.psd.layer.LayerInfo2
import java.util.Stack
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

class LayerInfoBlock(len: Int, key: String) : AdditionalLayerInfo(len, key) {
    private val layers = CopyOnWriteArrayList<Layer>()
    private var length2 = 0
    private var signedLayerCount = 0
    private var layerCount = 0
    private var reserved = ByteArray(2)

    override fun read(reader: PsdReader) {
        // A zero or negative length means an empty block: read consumes nothing and write emits
        // nothing.
        if (length > 0) {
            this.length2 = length

            reader.logFormat(0, "LayerInfo\n")
            reader.logLine(4)

            reader.position
            reader.document
            try {
                val h2 = reader.position

                reader.logFormat(-4, "length :: %d\n", length)

                this.signedLayerCount = reader.getMark()

                // 負の値の場合は、絶対値がレイヤー数
                if (signedLayerCount < 0) {
                    System.out.printf("layer count is negative , |layer count| is the number of layers\t\t@@LayerInfo\n")
                }

                reader.logFormat(-2, "short_layerCount :: %d\n", signedLayerCount)
                // signedLayerCount is kept so that write emits the original sign, while layerCount
                // drives the loops.
                this.layerCount = abs(this.signedLayerCount)
                reader.logLine(2)

                // レイヤーレコード部分
                repeat(this.layerCount) { i ->
                    reader.logFormat(0, "--- layer records of layer[%d] ---\n", i)

                    val layer = Layer()
                    this.layers.add(layer)
                    LayerInfo2.read(reader, layer)
                }

                reader.logLine(-2)

                // チャンネル部分
                repeat(this.layerCount) { i ->
                    reader.logFormat(0, "--- channel image data of layer[%d] ---\n", i)
                    // Every record must be read before any channel data, because the section
                    // stores them as two runs; layers[i] pairs each channel run with the record
                    // read at the same index.
                    val layer = this.layers[i]
                    ChannelImageData.readChannelData(reader, layer)
                    layer.read(reader)
                }

                // グループ構造の作成
                val stack = Stack<Layer?>()
                stack.add(null)

                for (i in this.layerCount - 1 downTo 0) {
                    val layer = this.layers[i]
                    (stack.peek())?.addChild(layer)
                    if (layer.sectionType == Layer.SectionType.GROUP) {
                        stack.push(layer)
                    }
                    if (layer.sectionType == Layer.SectionType.GROUP_END) {
                        stack.pop()
                    }
                }

                // Logs a confirmation when checkString accepts the expected end position, h2 +
                // length.
                if (reader.checkString(h2 + length)) {
                    reader.logFormat(0, "- value and pos is correct -\n")
                }
            } finally {
                reader.logLine(-4)
            }
        }
    }

    override fun write(writer: PsdWriter) {
        if (length > 0) {
            writer.writeShort(this.signedLayerCount)
            this.layers.forEach { writer.writeBytes(it.layerInfo!!.toBytes()) }
            this.layers.forEach { writer.writeBytes(it.channelImageData!!.encode()) }
        }
    }

    override fun toBytes(): ByteArray {
        // The header is the "8BIM" signature, the key and the stored length, so length must
        // already equal the size of the body that write produces.
        val writer = PsdWriter(this.getSize())
        writer.writeShiftJisString("8BIM")
        writer.writeShiftJisString(this.key)
        writer.writeInt(this.length)
        this.write(writer)
        return writer.buffer
    }
}
