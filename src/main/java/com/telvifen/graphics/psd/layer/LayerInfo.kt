/*
 * Reads and writes the layer info block. The block is a 4-byte length and a signed layer count,
 * then every layer record, then every layer's channel image data. read builds one Layer per record
 * in two passes, following that file order. It then nests layers into groups by walking the
 * records from last to first with a stack. toBytes writes the same two-pass layout. addLayerRecord
 * keeps dataLength and the counts in step when layers are added in code.
 */
package com.telvifen.graphics.psd.layer

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter
import java.util.Stack
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

class LayerInfo {

    /**
     * Records in file order; the group tree built by read links these same Layer objects.
     */
    val layerRecords = CopyOnWriteArrayList<Layer>()

    var dataLength = 0
    /**
     * Signed count as read; its sign is reproduced on write.
     */
    var rawLayerCount = 0
    /**
     * Absolute count, used for looping.
     */
    var layerCount = 0

    /**
     * Counts 4 for the length, plus 2 for the count and each record's size and channel data size.
     * When the stored dataLength exceeds the computed content, the difference is added: dataLength
     * 100 with 96 computed gives 4 + 96 + 4 = 104.
     */
    fun computeSize(): Int {
        var size = 4
        var computedLayerInfoSize = 0
        if (dataLength > 0) {
            size += 2
            computedLayerInfoSize += 2
            layerRecords.forEach {
                // Every layer must have both layerInfo2 and channelImageData set, or this throws.
                val recordSize = it.layerInfo2!!.recordSize()
                val channelImageDataSize = it.channelImageData!!.getTotalSize()
                computedLayerInfoSize += recordSize + channelImageDataSize
                size += recordSize + channelImageDataSize
            }
        }
        if (dataLength != computedLayerInfoSize && computedLayerInfoSize < dataLength) {
            size += dataLength - computedLayerInfoSize
        }
        return size
    }

    fun toBytes(): ByteArray {
        val buffer = PsdWriter(computeSize())
        buffer.writeInt(dataLength)
        if (dataLength > 0) {
            // A negative count read from the file (merged alpha flag) is written back negative.
            buffer.writeShort(if (rawLayerCount < 0) -layerCount else layerCount)
            // All records go first and all channel data after them, the same order read expects.
            layerRecords.forEach {
                buffer.writeBytes(it.layerInfo2!!.toBytes())
            }
            layerRecords.forEach {
                buffer.writeBytes(it.channelImageData!!.encode())
            }
        }
        return buffer.buffer
    }


    /**
     * A layer with index -1 gets the highest existing index plus one: with indices 0 and 2 present
     * it becomes 3, and in an empty list it becomes 0.
     */
    fun addLayerRecord(layer: Layer) {
        if (layer.index == -1) {
            var index = -1
            layerRecords.forEach {
                index = if (index < it.index) it.index else index
            }
            layer.index = index + 1
        }

        layerRecords.add(layer)
        dataLength += layer.layerInfo2!!.recordSize() + layer.channelImageData!!.getTotalSize();

        // The first layer also adds the 2-byte count field to the length.
        if (layerCount == 0) {
            dataLength += 2
        }
        layerCount++
        rawLayerCount++
    }

    companion object {

        fun read(doc: PsdReader): LayerInfo {
            val layerInfo = LayerInfo()
            doc.logFormat(0, "LayerInfo\n")
            doc.logLine(4)
            doc.position
            doc.document

            try {
                layerInfo.dataLength = doc.readOffset()
                val startPosition = doc.position
                doc.logFormat(-4, "length :: %d\n", layerInfo.dataLength)
                if (layerInfo.dataLength == 0) {
                    return layerInfo
                }
                // A signed 16-bit value.
                layerInfo.rawLayerCount = doc.readShort()
                if (layerInfo.rawLayerCount < 0) {
                    System.out.printf("layer count is negative , |layer count| is the number of layers\t\t@@LayerInfo\n")
                }
                doc.logFormat(-2, "short_layerCount :: %d\n", layerInfo.rawLayerCount)

                layerInfo.layerCount = abs(layerInfo.rawLayerCount)

                doc.logLine(2)
                // Runs i from 0 to layerCount - 1; a count of 0 skips the body.
                run {
                    var i = 0
                    val lastIndex = layerInfo.layerCount - 1
                    if (i <= lastIndex) {
                        do {
                            doc.logFormat(0, "--- layer records of layer[%d] ---\n", i)
                            val layer = Layer()
                            layerInfo.layerRecords.add(layer)
                            // Fills the layer just added in place.
                            LayerInfo2.read(doc, layer)
                            if (i == lastIndex) break
                            i++
                        } while (true)
                    }
                }
                doc.logLine(-2)

                // A second pass, because every record comes before any channel data in the file.
                run {
                    var i = 0
                    val lastIndex = layerInfo.layerCount - 1
                    if (i <= lastIndex) {
                        do {
                            doc.logFormat(0, "--- channel image data of layer[%d] ---\n", i)
                            val layer = layerInfo.layerRecords[i]
                            ChannelImageData.readChannelData(doc, layer)
                            layer.readImageData(doc)
                            if (i == lastIndex) break
                            i++
                        } while (true)
                    }
                }

                // Walk the records from the last one up, attaching each layer to the innermost open group
                val stack = Stack<Layer?>()
                // The null bottom entry gives the top-level layers no parent.
                stack.add(null)
                var i = layerInfo.layerCount - 1
                while (i >= 0) {
                    val layer = layerInfo.layerRecords[i]
                    val topOfStack = stack.peek()
                    // A GROUP_END layer is itself attached to the open group before that group is
                    // popped.
                    topOfStack?.addChild(layer)
                    if (layer.sectionType == Layer.SectionType.GROUP) {
                        stack.push(layer)
                    }
                    if (layer.sectionType === Layer.SectionType.GROUP_END) {
                        stack.pop()
                    }
                    i--
                }
                if (doc.checkString(startPosition + layerInfo.dataLength)) {
                    doc.logFormat(0, "- value and pos is correct -\n")
                }
            } finally {
                doc.logLine(-4)
            }
            return layerInfo
        }
    }
}
