/*
 * Holds one layer's per-channel data and converts it in both directions. readChannelData fills
 * channelBytes, compressionTypes and rleChannels from a reader, and the BufferedImage constructor
 * builds them from an image. appendChannel grows all three arrays together, so they must keep the
 * same length. getTotalSize predicts the exact byte count that encode writes into a PsdWriter of
 * that size, so the size methods and writeChannel must stay in step.
 */
package com.telvifen.graphics.psd.layer

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter
import com.telvifen.graphics.psd.io.RleCodec
import java.awt.Color
import java.awt.image.BufferedImage
import kotlin.math.min

class ChannelImageData {


    /**
     * Holds uncompressed samples for types 0 and 1. For type 3 it holds the bytes as stored, and
     * encode writes them back unchanged.
     */
    lateinit var channelBytes: Array<ByteArray?>

    /**
     * Null for any channel not held as RLE. The sizing methods and encode choose the raw or RLE
     * path from this.
     */
    lateinit var rleChannels: Array<RleCodec.Encoded?>

    lateinit var compressionTypes: IntArray


    /**
     * Holds one run in computeRleSize. A run longer than 258 bytes would make the copy throw.
     */
    private val scratchBuffer = ByteArray(258)

    val decompressor = ChannelDecompressor()

    constructor()

    /**
     * channel must be at least 3, because slots 0 to 2 are always filled. Only a count of exactly
     * 4 adds alpha, and any other extra slot stays null.
     */
    constructor(image: BufferedImage, channel: Int) {
        compressionTypes = IntArray(channel)
        // every channel starts out RLE compressed (type 1)
        for (i in compressionTypes.indices) {
            compressionTypes[i] = 1
        }
        rleChannels = arrayOfNulls(channel)
        val width = image.width
        val height = image.height
        channelBytes = arrayOfNulls(channel)

        val channelR = ByteArray(width * height)
        for (y in 0..<height) {
            for (x in 0..<width) {
                // Color(int) ignores the alpha byte but leaves red, green and blue unchanged. The
                // alpha loop uses Color(rgb, true) to keep alpha.
                channelR[y * width + x] = Color(image.getRGB(x, y)).red.toByte()
            }
        }
        channelBytes[0] = channelR
        rleChannels[0] = RleCodec.instance.encodeChunks(channelR, width)

        val channelG = ByteArray(width * height)
        for (y in 0..<height) {
            for (x in 0..<width) {
                channelG[y * width + x] = Color(image.getRGB(x, y)).green.toByte()
            }
        }
        channelBytes[1] = channelG
        rleChannels[1] = RleCodec.instance.encodeChunks(channelG, width)

        val channelB = ByteArray(width * height)
        for (y in 0..<height) {
            for (x in 0..<width) {
                channelB[y * width + x] = Color(image.getRGB(x, y)).blue.toByte()
            }
        }
        channelBytes[2] = channelB
        rleChannels[2] = RleCodec.instance.encodeChunks(channelB, width)

        if (channel == 4) {
            val channelA = ByteArray(width * height)
            for (y in 0..<height) {
                for (x in 0..<width) {
                    channelA[y * width + x] = Color(image.getRGB(x, y), true).alpha.toByte()
                }
            }
            channelBytes[3] = channelA
            rleChannels[3] = RleCodec.instance.encodeChunks(channelA, width)
        }
    }

    /**
     * The new channel copies channel 0's compression. If channel 0 is type 1, the new channel is
     * RLE-encoded as type 1; otherwise it is stored raw as type 0 with a null RLE slot.
     * compressionTypes and rleChannels must already be set.
     */
    fun appendChannel(channel: ByteArray, channelHeight: Int) {
        channelBytes += channel

        if (compressionTypes[0] == 1) {
            rleChannels = rleChannels + RleCodec.instance.encodeChunks(channel, channelHeight)

            compressionTypes = compressionTypes + IntArray(1)
            compressionTypes[compressionTypes.size - 1] = 1
        } else {
            rleChannels = rleChannels + arrayOfNulls<RleCodec.Encoded>(1)

            compressionTypes = compressionTypes + IntArray(1)
            compressionTypes[compressionTypes.size - 1] = 0
        }
    }


    /**
     * For RLE, adds 2 bytes per row length, the row lengths themselves and 2 for the tag. Rows of
     * 10, 12 and 8 bytes give 6 + 30 + 2 = 38. A raw channel gives its byte count plus 2.
     */
    fun getChannelSize(channelIndex: Int): Int {
        val rle = rleChannels[channelIndex]
        if (rle != null) {
            val lengths = rle.lineLengths
            rle.counts
            var total = lengths.size * 2
            for (length in lengths) {
                total += length
            }
            return total + 2
        } else {
            val bytes = channelBytes[channelIndex]!!
            return bytes.size + 2
        }
    }

    /**
     * Adds the 2-byte tag for each channel plus its raw or RLE body.
     */
    fun getTotalSize(): Int {
        var total = 0
        for (i in channelBytes.indices) {
            total += 2
            if (rleChannels[i] == null) {
                total += channelBytes[i]!!.size
            } else {
                total += computeRleSize(channelBytes[i]!!, rleChannels[i]!!)
            }
        }
        return total
    }

    /**
     * Walks the runs in order, with each count covering abs(count) + 1 source bytes. A negative
     * count is measured as RleCodec would encode it. A non-negative count costs its bytes plus one
     * header byte, so count 3 covers 4 bytes and costs 5. This mirrors writeChannel, so a change
     * in one needs the same change in the other.
     */
    private fun computeRleSize(channelData: ByteArray, rle: RleCodec.Encoded): Int {
        var totalSize = rle.lineLengths.size * 2
        var extractIndex = 0
        for (count in rle.countsView) {
            val runLength = kotlin.math.abs(count) + 1
            val run = runLength
            System.arraycopy(channelData, extractIndex, scratchBuffer, 0, runLength)
            extractIndex += runLength
            if (count < 0) {
                totalSize += RleCodec.instance.measure(scratchBuffer, runLength)
            } else {
                totalSize += run + 1
            }
        }
        return totalSize
    }

    /**
     * For each channel, writes the compression tag, then either the stored bytes or the row
     * lengths followed by the runs from writeChannel.
     */
    fun encode(): ByteArray {
        val writer = PsdWriter(getTotalSize())

        for (i in channelBytes.indices) {
            writer.writeShort(compressionTypes[i])
            if (rleChannels[i] == null) {
                val bytes = channelBytes[i]!!
                writer.writeBytes(bytes)
            } else {
                val rle = rleChannels[i]!!
                for (rowLength in rle.lineLengths) {
                    writer.writeShort(rowLength)
                }
                writeChannel(channelBytes[i]!!, i, writer)
            }
        }
        return writer.buffer

    }

    private fun writeChannel(channelData: ByteArray, channelIndex: Int, writer: PsdWriter) {
        val rle = rleChannels[channelIndex]!!
        var offset = 0

        // offset advances by each run's length, so the counts must cover channelData from its
        // start, in the same order that computeRleSize assumes.
        for (count in rle.countsView) {
            val length = kotlin.math.abs(count) + 1
            val run = ByteArray(length)
            System.arraycopy(channelData, offset, run, 0, length)
            offset += length

            val encoded: ByteArray = if (count < 0) {
                RleCodec.instance.encode(run)
            } else {
                val c = ByteArray(run.size + 1)
                c[0] = count.toByte()
                System.arraycopy(run, 0, c, 1, run.size)
                c
            }
            writer.writeBytes(encoded)
        }
    }

    companion object {
        private var bufferSize = 100000


        /**
         * Attaches a new ChannelImageData to the layer before reading. For each channel it then
         * takes the compression type, sizes the buffer and reads raw, stored or RLE data. Depth 16
         * sets the decompressor's prediction flag and uses 2 bytes per sample.
         */
        fun readChannelData(reader: PsdReader, layer: Layer) {
            val channelData = ChannelImageData()
            layer.channelImageData = channelData

            if (reader.document.header.depth == 16) {
                channelData.decompressor.predictionEnabled = true
            }
            val bytesPerSample = if (reader.document.header.depth == 16) 2 else 1

            val layerWidth = layer.width
            val layerHeight = layer.height
            val channelCount = layer.channelCount

            val layerInfo = layer.layerInfo!!
            val channels = layerInfo.channels
            reader.position

            reader.logFormat(0, "ChannelImageData\n")
            reader.logLine(4)

            channelData.channelBytes = arrayOfNulls(channelCount)
            channelData.compressionTypes = IntArray(channelCount)
            channelData.rleChannels = arrayOfNulls(channelCount)

            for (channelIndex in 0..<channelCount) {
                channelData.compressionTypes[channelIndex] = reader.remaining
                reader.logFormat(-2, "compression :: [%s]\n", ImageData.compressionTypes[channelData.compressionTypes[channelIndex]])

                // only compression types 0 (raw), 1 (RLE) and 3 are handled
                if (channelData.compressionTypes[channelIndex] != 0 &&
                    channelData.compressionTypes[channelIndex] != 1 &&
                    channelData.compressionTypes[channelIndex] != 3
                ) {
                    reader.fail("Not supported compression type :: ${ImageData.compressionTypes[channelData.compressionTypes[channelIndex]]}")
                }

                val info = channels[channelIndex]
                val width: Int
                val height: Int

                // The user layer mask channel (ID -2) takes the mask's bounds, and every other
                // channel uses the layer's size.
                if (info.isUserLayerMask) {
                    val mask = layer.layerInfo!!.layerMask ?: throw RuntimeException("Illegal state :_ layer mask is null")
                    width = mask.bounds.width
                    height = mask.bounds.height
                } else {
                    width = layerWidth
                    height = layerHeight
                }

                if (width < 0 || height < 0) {
                    throw RuntimeException("Illegal state :_ invalid channel size ${width}x${height}")
                }
                // multiplyExact turns an overflowing product into an ArithmeticException. A 100 by
                // 50 channel at depth 16 gives 200 * 50 = 10000 bytes.
                val channelSize = Math.multiplyExact(width * bytesPerSample, height)
                channelData.channelBytes[channelIndex] = ByteArray(channelSize)

                reader.logFormat(0, "channel data[%d]\n", channelIndex)
                reader.logLine(4)
                reader.logValue(-1, min(8, channelSize), 16)

                if (channelData.compressionTypes[channelIndex] == 0) {
                    reader.appendBytes(channelData.channelBytes[channelIndex]!!)
                    channelData.rleChannels[channelIndex] = null
                } else if (channelData.compressionTypes[channelIndex] == 3) {
                    // info.length includes the 2-byte compression field, so the stored payload is
                    // length minus 2. The payload is kept as read and is not inflated here.
                    if (info.length < 2) {
                        throw RuntimeException("Illegal state :_ invalid channel length ${info.length}")
                    }
                    channelData.channelBytes[channelIndex] = ByteArray(info.length - 2)
                    reader.appendBytes(channelData.channelBytes[channelIndex]!!)
                    channelData.rleChannels[channelIndex] = null
                } else {
                    // The preallocated buffer is passed in with the row width in bytes and the row
                    // count. The returned Encoded is kept so that getTotalSize and encode can
                    // reuse it.
                    channelData.rleChannels[channelIndex] = RleCodec.instance.decodeRows(reader, width * bytesPerSample, height, channelData.channelBytes[channelIndex]!!)
                }
                reader.logLine(-4)
            }
            reader.logLine(-4)
        }
    }
}
