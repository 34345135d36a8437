/*
 * Reads and writes the layer-and-mask section. That section is a 4-byte length, then the layer
 * info, the global mask info and any number of additional layer info blocks, in that fixed order.
 * read fills the two lateinit parts before the additional blocks, so toBytes and the size methods
 * need a read or both parts set first. The stored dataLength is what toBytes writes;
 * updateDataLength recomputes it from the parts.
 */
package com.telvifen.graphics.psd.layer

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter
import com.telvifen.graphics.psd.layer.info.AdditionalLayerInfo
import com.telvifen.graphics.psd.layer.info.GlobalLayerMaskInfo

class LayerAndMaskInfo {
    var dataLength = 0

    lateinit var layerInfo: LayerInfo

    lateinit var globalMaskInfo: GlobalLayerMaskInfo

    val additionalInfos = ArrayList<AdditionalLayerInfo>()

    /**
     * The result leaves out the 4-byte length field, so it always equals computeSize() minus 4.
     */
    fun updateDataLength() {
        dataLength = layerInfo.computeSize() + globalMaskInfo.size()
        additionalInfos.forEach {
            dataLength += it.size
        }
    }

    fun computeSize(): Int {
        var size = 4
        size += layerInfo.computeSize()
        size += globalMaskInfo.size()
        additionalInfos.forEach {
            size += it.size
        }
        return size
    }

    fun toBytes(): ByteArray {
        val buffer = PsdWriter(computeSize())
        // Written as stored; after parts change, the header matches the bytes only once
        // updateDataLength has run.
        buffer.writeInt(dataLength)
        buffer.writeBytes(layerInfo.toBytes())
        buffer.writeBytes(globalMaskInfo.toBytes())
        additionalInfos.forEach {
            buffer.writeBytes(it.toBytes())
        }
        println("LayerAndMaskInfo write data: ${buffer.position}/${computeSize()}")
        return buffer.buffer
    }

    companion object {


        fun read(doc: PsdReader): LayerAndMaskInfo {
            val layerAndMaskInfo = LayerAndMaskInfo()
            doc.logFormat(0, "LayerAndMaskInfo\n")
            doc.logLine(4)
            val startPos = doc.position

            layerAndMaskInfo.dataLength = doc.readOffset()
            val startPosition = doc.position
            // The end of the section bounds the loop that reads additional blocks, and each
            // AdditionalLayerInfo.read call receives it too.
            val endPosition = startPosition + layerAndMaskInfo.dataLength
            doc.logFormat(-4, "length :: %d\n", layerAndMaskInfo.dataLength)
            layerAndMaskInfo.layerInfo = LayerInfo.read(doc)
            layerAndMaskInfo.globalMaskInfo = GlobalLayerMaskInfo.read(doc)
            while (doc.position < endPosition) {
                val info = AdditionalLayerInfo.read(doc, endPosition)
                layerAndMaskInfo.additionalInfos.add(info)
            }
            if (doc.checkString(startPosition + layerAndMaskInfo.dataLength)) {
                doc.logFormat(0, "- value and pos is correct -\n")
            }
            doc.logLine(-4)
            println("Read LayerAndMaskInfo:${doc.position - startPos}")
            return layerAndMaskInfo
        }
    }
}
