/*
 * Holds the pixel section of a PSD image and moves it between the reader and a byte array. The
 * companion read takes size, channel count and depth from the document header, then reads either
 * raw channels or RLE data. 16-bit raw channels go into channelHolder and everything else into
 * channelData, with RLE line lengths and run counts kept in pixelData. byteSize and toBytes follow
 * the same branches, so the buffer handed to PsdWriter matches what toBytes writes only while both
 * stay in step.
 */
package com.telvifen.graphics.psd.layer

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter
import com.telvifen.graphics.psd.io.RleCodec

class ImageData {
    /**
     * Compression code from the file: 0 (raw) and 1 (RLE) are the only values read accepts, and it
     * indexes COMPRESSION_NAMES.
     */
    var compression: Int = 0


    var width: Int = 0
    var height: Int = 0


    /**
     * One array per channel in row-major order; for 16-bit raw reads the entries stay null and the
     * samples live in channelHolder instead.
     */
    lateinit var channelData: Array<ByteArray?>

    var channelCount: Int = 0


    /**
     * Line lengths and run counts for RLE data, set by decodePixels or by read in the RLE case; it
     * must be set before byteSize or toBytes run with any non-raw compression.
     */
    lateinit var pixelData: RleCodec.Encoded


    val channelHolder = ChannelData()



    val byteSize: Int
        get() {
            // Starts at 2 for the compression short. Example: RLE with 3 channels of height 2 has
            // 6 line lengths, adding 12 bytes before the encoded run size.
            var i = 2

            if (compression == RLE_COMPRESSION) {
                i += pixelData.lineLengths.size * 2
            }
            if (compression == RAW_COMPRESSION) {
                for (ch in 0 until channelCount) {
                    // 16-bit raw data is sized from channelHolder and 8-bit from channelData,
                    // mirroring the branch in toBytes.
                    i += if (channelHolder.isAllocated) {
                        channelHolder.channels[ch]!!.size
                    } else {
                        channelData[ch]!!.size
                    }
                }
            } else {
                // Every non-raw code lands here, so for RLE this runs after the line-length table
                // has been counted.
                i += computeEncodedSize(channelData as Array<ByteArray>)
            }
            return i
        }

    constructor() {

    }

    /**
     * Builds an RLE image in which every sample of every channel is 1, then derives pixelData from
     * those bytes.
     */
    constructor(width: Int, height: Int, channel: Int) {
        compression = 1
        channelCount = channel
        this.width = width
        this.height = height

        this.channelData = arrayOfNulls(channelCount)
        for (c in 0 until channelCount) {
            channelData[c] = ByteArray(width * height)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    // x + y * width is row-major order, so for width 4 the pixel (1, 2) lands at
                    // index 9.
                    this.channelData[c]!![x + y * width] = 1
                }
            }
        }

        decodePixels(channelCount)
    }

    /**
     * Runs RleCodec.encodeChunks on each channel with the row width and joins the per-channel line
     * lengths and run counts, channel 0 first, into one pixelData.
     */
    fun decodePixels(channelCount: Int) {
        val lines = ArrayList<IntArray>()
        val counts = ArrayList<IntArray>()

        // Sized for height line lengths per channel, so each channel's encoding is expected to
        // yield at most height entries.
        var totalLines = IntArray(height * channelCount)
        var totalCounts = 0

        for (c in 0 until channelCount) {
            val enc = RleCodec.encodeChunks(channelData[c]!!, width)
            lines.add(enc.lineLengths)
            counts.add(enc.counts)
            totalCounts += enc.counts.size
        }

        var idx = 0
        for (line in lines) {
            for (x in line) {
                totalLines[idx++] = x
            }
        }

        // Run counts vary per channel, so this length is the total summed above rather than a
        // value derived from the image size.
        val totalRleCounts = IntArray(totalCounts)
        idx = 0

        for (count in counts) {
            for (x in count) {
                totalRleCounts[idx++] = x
            }
        }

        pixelData = RleCodec.Encoded(totalLines, totalRleCounts)
    }


    fun toBytes(): ByteArray {
        // The buffer size comes from byteSize, which follows the same branches as the writes
        // below.
        val writer = PsdWriter(byteSize)

        writer.writeShort(compression)

        if (compression == RLE_COMPRESSION) {
            for (i in pixelData.lineLengths) {
                writer.writeShort(i)
            }
        }
        if (compression == RAW_COMPRESSION) {
            for (ch in 0 until channelCount) {
                if (channelHolder.isAllocated) {
                    writer.writeBytes(channelHolder.channels[ch]!!)
                } else {
                    writer.writeBytes(channelData[ch]!!)
                }
            }
        } else {
            // For RLE the run bytes are rebuilt from channelData and pixelData here rather than
            // copied from stored bytes.
            writeEncoded(channelData as Array<ByteArray>, writer)
        }

        println("ImageData write data: " + writer.position + "/" + byteSize)
        return writer.buffer
    }

    /**
     * Counts the bytes writeEncoded would produce by running the same encoding and discarding the
     * output; the two loops must stay identical for toBytes to fill its buffer exactly.
     */
    private fun computeEncodedSize(bs: Array<ByteArray>): Int {
        var size = 0

        var byteSize = 0
        for (ch in 0 until channelCount) {
            byteSize += bs[ch].size
        }
        val tmp = ByteArray(byteSize)
        // Channels are packed back to back at ch times that channel's size, which assumes every
        // channel has the same length.
        for (ch in 0 until channelCount) {
            java.lang.System.arraycopy(
                bs[ch], 0,
                tmp, ch * bs[ch].size,
                bs[ch].size
            )
        }

        var readPos = 0

        var output: ByteArray?

        for (length in pixelData.countsView) {
            // Each run count covers |length| + 1 bytes. A negative count sends them through
            // RleCodec.encode, and a non-negative one is copied literally after a header byte
            // holding the count. Example: count 3 takes 4 bytes and yields 5.
            val lineLength = Math.abs(length) + 1

            val line = ByteArray(lineLength)
            java.lang.System.arraycopy(tmp, readPos, line, 0, lineLength)
            readPos += lineLength

            output = null
            output = if (length < 0) {
                RleCodec.encode(line)
            } else {
                val result = ByteArray(line.size + 1)
                result[0] = length.toByte()
                java.lang.System.arraycopy(line, 0, result, 1, line.size)
                result
            }

            size += output.size
        }
        return size
    }

    /**
     * Writes the RLE run data with the same steps as computeEncodedSize, reading channel bytes in
     * order from one concatenated buffer.
     */
    private fun writeEncoded(bs: Array<ByteArray>, writer: PsdWriter) {
        var byteSize = 0
        for (ch in 0 until channelCount) {
            byteSize += bs[ch].size
        }
        val tmp = ByteArray(byteSize)

        for (ch in 0 until channelCount) {
            java.lang.System.arraycopy(
                bs[ch], 0,
                tmp, ch * bs[ch].size,
                bs[ch].size
            )
        }
        var readPos = 0

        var output: ByteArray?

        for (length in pixelData.countsView) {
            val lineLength = Math.abs(length) + 1

            val line = ByteArray(lineLength)
            java.lang.System.arraycopy(tmp, readPos, line, 0, lineLength)
            readPos += lineLength

            output = null
            if (length < 0) {
                output = RleCodec.encode(line)
            } else {
                val result = ByteArray(line.size + 1)
                result[0] = length.toByte()
                java.lang.System.arraycopy(line, 0, result, 1, line.size)
                output = result
            }

            writer.writeBytes(output)
        }
    }

    companion object {


        /**
         * Indexed by compression code 0 to 3; compressionName falls back to the number as text, so
         * code 7 logs as "7".
         */
        private val COMPRESSION_NAMES = arrayOf<String>(
            "Raw Data", "RLE Compressed",
            "Zip(Without Prediction)", "Zip(With Prediction)"
        )

        private var RAW_COMPRESSION = 0
        private val RLE_COMPRESSION = 1
        private val ZIP_COMPRESSION = 2
        private val ZIP_PREDICTION_COMPRESSION = 3


        /**
         * Both getters return this same array rather than a copy.
         */
        val compressionNames: Array<String>
            get() = COMPRESSION_NAMES

        /** Names of the compression types, indexed by type */
        val compressionTypes: Array<String>
            get() = COMPRESSION_NAMES

        private fun compressionName(compression: Int): String =
            COMPRESSION_NAMES.getOrElse(compression) { compression.toString() }

        /**
         * Reads the compression code and the channel samples for the whole image, taking
         * dimensions, channel count and depth from the document header rather than from the
         * stream.
         */
        fun read(reader: PsdReader): ImageData {
            val ret = ImageData()

            val packet = reader.document

            val width = packet.header.width
            val height = packet.header.height
            val channelCount = packet.header.channelCount

            ret.width = width
            ret.height = height
            ret.channelCount = channelCount

            // Bytes per sample, used both to bound the total size and to give the RLE decoder the
            // row width in bytes.
            val bytesPerSample = if (packet.header.depth == 16) 2L else 1L
            // Rejects negative sizes and any single channel over Int.MAX_VALUE bytes; for example,
            // 50000 x 50000 at 8 bits is 2.5 billion bytes and fails.
            if (width < 0 || height < 0 || channelCount < 0 ||
                width.toLong() * height.toLong() * bytesPerSample > Int.MAX_VALUE
            ) {
                reader.fail("Illegal image size :: " + width + "x" + height + " channels " + channelCount)
            }

            val start = reader.position


            reader.logFormat(0, "ImageData\n")
            reader.logLine(4)
            run {
                var compression: Int
                compression = reader.readShort()
                ret.compression = compression

                reader.logFormat(-2, "compression :: %s\n", compressionName(compression))

                if (compression != RAW_COMPRESSION && compression != RLE_COMPRESSION) {
                    reader.fail("Not supported compression type  :: " + compressionName(compression))
                }

                // Created for both branches; in the RLE case decodeTiles receives this array.
                ret.channelData = arrayOfNulls(channelCount)

                // 16-bit depth switches raw reads to the holder, which stores two bytes per
                // sample.
                if (packet.header.depth == 16) {
                    ret.channelHolder.allocate(channelCount)
                }

                if (compression == RAW_COMPRESSION) {
                    for (channelIndex in 0 until channelCount) {
                        if (packet.header.depth == 16) {
                            ret.channelHolder.writeChannel(width, height, channelIndex, reader)
                        } else {
                            ret.channelData[channelIndex] = ByteArray(width * height)
                            reader.logFormat(0, "channel data[%d]\n", channelIndex)
                            reader.logLine(2)
                            run {
                                reader.logValue(-1, Math.min(8, width * height), 16)
                                reader.appendBytes(ret.channelData[channelIndex]!!)
                            }
                            reader.logLine(-2)
                        }
                    }

                } else if (compression == RLE_COMPRESSION) {

                    reader.logValue(-1, Math.min(32, width * height), 16)


                    // Row width is given in bytes, so a 16-bit image 100 pixels wide passes 200;
                    // the returned value becomes pixelData, which byteSize and toBytes use.
                    ret.pixelData = RleCodec.decodeTiles(reader, width * bytesPerSample.toInt(), height, channelCount, ret.channelData)
                }
            }
            reader.logLine(-4)


            println("Read ImageData:" + (reader.position - start))
            return ret
        }
    }
}
