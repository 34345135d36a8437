/*
 * Holds a layer's blending ranges: a length, a composite gray source and destination pair, and one
 * source-to-destination pair per channel. read fills the ranges pair by pair until the declared
 * length is used up, and each pair goes in its own single-entry map. toBytes writes the length
 * and, when it is non-zero, the gray pair and every map entry. computeSize matches that layout as
 * long as each map holds exactly one entry. A zero length means no range data at all, in both
 * reading and writing.
 */
package com.telvifen.graphics.psd.layer

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class LayerBlendingRangeData {

    var dataLength = 0
    var compGrayBlendSrc = 0
    var compGrayBlendDstRange = 0
    var reserved = 0
    val channelRanges = mutableListOf<MutableMap<Int, Int>>()


    /**
     * 4 for the length, then 8 for the gray pair and 8 per channel map. For example,
     * createDefault's four maps give 4 + 8 + 32 = 44, which is its dataLength of 40 plus the
     * length field.
     */
    fun computeSize(): Int {
        var size = 4;

        if (dataLength > 0) {
            size += 8 + 8 * channelRanges.size
        }
        return size
    }

    fun toBytes(): ByteArray {
        val buffer = PsdWriter(computeSize())
        buffer.writeInt(dataLength)
        if (dataLength > 0) {
            buffer.writeInt(compGrayBlendSrc)
            buffer.writeInt(compGrayBlendDstRange)
            for (channelRange in channelRanges) {
                for ((srcRange, dstRange) in channelRange) {
                    buffer.writeInt(srcRange)
                    buffer.writeInt(dstRange)
                }
            }
        }
        return buffer.buffer
    }

    companion object {


        fun create(): LayerBlendingRangeData {
            return LayerBlendingRangeData()
        }


        fun createDefault(): LayerBlendingRangeData {
            val layerBlendingRangeData = LayerBlendingRangeData()
            // 40 = 8 for the gray pair + 4 channels × 8 bytes, matching the four maps added below.
            layerBlendingRangeData.dataLength = 40
            layerBlendingRangeData.compGrayBlendSrc = 0xFFFF
            layerBlendingRangeData.compGrayBlendDstRange = 0xFFFF
            layerBlendingRangeData.reserved = 0
            for (i in 0..3) {
                val chRange = HashMap<Int, Int>()
                chRange[0xFFFF] = 0xFFFF
                layerBlendingRangeData.channelRanges.add(chRange)
            }
            return layerBlendingRangeData
        }

        fun read(doc: PsdReader, layerInfo2: LayerInfo2): LayerBlendingRangeData {
            val layerBlendingRangeData = LayerBlendingRangeData()
            doc.logFormat(0, "LayerBlendingRangeData\n")
            doc.logLine(4)
            try {
                layerBlendingRangeData.dataLength = doc.readOffset()
                val startPos = doc.position
                doc.logFormat(-4, "length :: %s\n", "" + layerBlendingRangeData.dataLength)
                // With a zero length nothing else is read and channelRanges stays empty; the
                // finally block still restores the log indent.
                if (layerBlendingRangeData.dataLength == 0) return layerBlendingRangeData
                layerBlendingRangeData.compGrayBlendSrc = doc.readOffset()
                doc.logFormat(-4, "compGrayBlendSrc :: %s\n", "" + layerBlendingRangeData.compGrayBlendSrc)
                layerBlendingRangeData.compGrayBlendDstRange = doc.readOffset()
                doc.logFormat(-4, "compGrayBlendDstRange :: %s\n", "" + layerBlendingRangeData.compGrayBlendDstRange)
                // Counts channels only for the log labels.
                var srcRange = 1
                doc.logLine(2)
                // Each pass consumes two 4-byte values, so the loop ends once the declared length
                // is reached.
                while (doc.position < startPos + layerBlendingRangeData.dataLength) {
                    val chRange = HashMap<Int, Int>()
                    val channelSourceRange = doc.readOffset()
                    doc.logFormat(-4, "[%d]th ChannelSrcRange :: %s\n", srcRange, "" + channelSourceRange)
                    val channelDestRange = doc.readOffset()
                    doc.logFormat(-4, "[%d]th nthChannelDstRange :: %s\n", srcRange, "" + channelDestRange)
                    chRange[channelSourceRange] = channelDestRange
                    layerBlendingRangeData.channelRanges.add(chRange)

                    // Once the end is reached, the position check runs and the loop stops without
                    // another condition test.
                    if (doc.position < startPos + layerBlendingRangeData.dataLength) {
                        srcRange++
                    } else {
                        if (doc.checkString(startPos + layerBlendingRangeData.dataLength)) {
                            doc.logFormat(0, "- value and pos is correct -\n")
                        }
                        break
                    }

                }
                doc.logLine(-2)
            } finally {
                doc.logLine(-4)
            }
            return layerBlendingRangeData
        }
    }
}
