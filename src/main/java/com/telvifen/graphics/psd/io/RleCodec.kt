/*
 * Decodes PackBits-style RLE lines read through a PsdReader into fixed-size byte arrays, encodes
 * byte arrays back into packets, and measure predicts an encoded size without writing it. Both
 * decode paths first read every line length, then read each line's bytes, scan its packet headers
 * into the shared int buffer, and unpack the line. encodeChunks splits rows into fragments of at
 * most 128 bytes, encodes each one and scans its headers the same way. Every path returns an
 * Encoded holding per-line encoded lengths and the flat header list. The object's buffers are
 * shared by all calls and reused between them.
 */
package com.telvifen.graphics.psd.io

import com.telvifen.graphics.psd.PsdException
import com.telvifen.graphics.psd.PsdReader

/** RLE (PackBits) 编解码与 PSD 格式适配 */
object RleCodec {
    /**
     * Returns the object itself.
     */
    val instance get() = this

    /** 共享缓冲区的初始大小，也是 trimBuffer 收缩的阈值 */
    private const val MAX_BUFFER_SIZE = 256 * 1024
    /**
     * Collects packet headers during a call; ensureCapacity grows it and encodeChunks may replace
     * it. Each call copies out the headers it needs before returning.
     */
    private var sharedBuffer = IntArray(MAX_BUFFER_SIZE)
    /**
     * encode writes every packet here before copying out, so an input's encoded form must fit in
     * 256 bytes; encodeChunks hands encode fragments of at most 128 bytes.
     */
    private val runBuffer = ByteArray(256)
    /**
     * Holds pending literal bytes in encode until they are flushed behind a header.
     */
    private val literalBuffer = ByteArray(256)

    /** 释放过大的解码缓冲区 */
    fun trimBuffer() {
        // Only a buffer grown past the initial size is replaced, and its old contents are dropped.
        if (sharedBuffer.size > MAX_BUFFER_SIZE) {
            sharedBuffer = IntArray(MAX_BUFFER_SIZE)
        }
    }

    /**
     * Reads the line lengths for all rows first, then each line's bytes in the same order. Every
     * line decodes to exactly elementSize bytes, placed at i * elementSize in output, so output
     * must hold rows * elementSize bytes.
     */
    fun decodeRows(reader: PsdReader, elementSize: Int, rows: Int, output: ByteArray): Encoded {
        val lineLengths = IntArray(rows)
        for (i in 0 until rows) {
            // All lengths are read before any line data. A negative value aborts the call.
            lineLengths[i] = checkLineLength(reader.getRemaining())
        }

        var flatPos = 0
        for (i in 0 until rows) {
            try {
                val encodedLine = ByteArray(lineLengths[i])
                reader.appendBytes(encodedLine)
                // Every packet takes at least two bytes, so a line of n bytes has at most (n+1)/2
                // headers; for n = 5 this reserves 3 slots.
                ensureCapacity(flatPos + (encodedLine.size + 1) / 2)

                // 记录每个数据包的头字节
                var src = 0
                while (src < encodedLine.size) {
                    sharedBuffer[flatPos++] = encodedLine[src].toInt()
                    // A negative header means a run of one header plus one value byte. Otherwise
                    // header h is followed by h+1 literal bytes, so h = 2 skips 4 bytes.
                    if (encodedLine[src] < 0) {
                        src += 2
                    } else {
                        src += encodedLine[src].toInt() + 2
                    }
                }

                val decoded = decodeLine(encodedLine, elementSize)
                System.arraycopy(decoded, 0, output, i * elementSize, decoded.size)
            } catch (e: Exception) {
                System.err.printf("error :: i = %d\t\t\t\t\t@@RLE\n", i)
                throw PsdException(e)
            }
        }

        // Trims the collected headers to their count so the shared buffer can be reused.
        val flat = IntArray(flatPos)
        System.arraycopy(sharedBuffer, 0, flat, 0, flatPos)
        return Encoded(lineLengths, flat)
    }

    /**
     * Follows the same flow as decodeRows over a grid: rows * cols lengths are read first in
     * row-major order, then each tile decodes to tileWidth bytes. Each output row is a fresh array
     * of tileWidth * cols bytes; with cols = 3 and tileWidth = 4, tile col 2 lands at offset 8.
     */
    fun decodeTiles(reader: PsdReader, tileWidth: Int, cols: Int, rows: Int, output: Array<ByteArray?>): Encoded {
        val totalLines = rows * cols
        val lineLengths = IntArray(totalLines)
        for (i in 0 until totalLines) {
            lineLengths[i] = checkLineLength(reader.getRemaining())
        }

        var flatPos = 0
        for (row in 0 until rows) {
            output[row] = ByteArray(tileWidth * cols)
            for (col in 0 until cols) {
                val tileIdx = row * cols + col
                try {
                    val encodedLine = ByteArray(lineLengths[tileIdx])
                    reader.appendBytes(encodedLine)
                    ensureCapacity(flatPos + (encodedLine.size + 1) / 2)

                    // 记录每个数据包的头字节
                    var src = 0
                    while (src < encodedLine.size) {
                        sharedBuffer[flatPos++] = encodedLine[src].toInt()
                        if (encodedLine[src] < 0) {
                            src += 2
                        } else {
                            src += encodedLine[src].toInt() + 2
                        }
                    }

                    val decoded = decodeLine(encodedLine, tileWidth)
                    System.arraycopy(decoded, 0, output[row]!!, col * tileWidth, decoded.size)
                } catch (e: Exception) {
                    // Logs the row, then the column, before wrapping the failure.
                    System.err.printf("error :: j = %d ,  i = %d\t\t\t\t\t@@RLE\n", row, col)
                    throw PsdException(e)
                }
            }
        }

        val flat = IntArray(flatPos)
        System.arraycopy(sharedBuffer, 0, flat, 0, flatPos)
        return Encoded(lineLengths, flat)
    }

    /**
     * Negative lengths are rejected before any bytes are read. Zero passes through and yields an
     * empty line.
     */
    private fun checkLineLength(length: Int): Int {
        if (length < 0) {
            throw PsdException(IllegalArgumentException("invalid RLE line length: $length"))
        }
        return length
    }

    private fun ensureCapacity(required: Int) {
        // A negative total means flatPos plus the reserve overflowed Int.
        if (required < 0) {
            throw PsdException(IllegalArgumentException("RLE data too large"))
        }
        if (sharedBuffer.size < required) {
            // Grows to at least double the size, so repeated lines cost few copies; copyOf keeps
            // the headers already stored.
            sharedBuffer = sharedBuffer.copyOf(maxOf(required, sharedBuffer.size * 2))
        }
    }

    /**
     * Unpacks one line into a new array of exactly elementSize bytes. A header of 0 or below
     * writes the next byte -h+1 times, so h = -3 gives four copies; a positive h copies the next
     * h+1 bytes. Writing past elementSize throws ArrayIndexOutOfBoundsException.
     */
    private fun decodeLine(encoded: ByteArray, elementSize: Int): ByteArray {
        val result = ByteArray(elementSize)
        var srcPos = 0
        var dstPos = 0
        var marker: Byte
        var replicateCount: Int
        var byteValue: Byte
        while (srcPos < encoded.size) {
            marker = encoded[srcPos++]
            // -128 is no packet: PackBits skips it
            if (marker == Byte.MIN_VALUE) continue
            if (marker <= 0) {
                // A run header at the very end of the line is only logged here; the read on the
                // next line then throws.
                if (encoded.size <= srcPos) {
                    System.err.printf("error ::\t\t\t\t\t@@RLE\n")
                }
                byteValue = encoded[srcPos++]
                replicateCount = -marker + 1
                for (k in 0 until replicateCount) {
                    result[dstPos++] = byteValue
                }
            } else {
                replicateCount = marker + 1
                for (k in 0 until replicateCount) {
                    result[dstPos++] = encoded[srcPos++]
                }
            }
        }
        // This check runs only when JVM assertions are enabled; otherwise a short line leaves
        // trailing zeros.
        assert(dstPos == result.size) { "dstPos $dstPos != ${result.size}" }
        return result
    }

    /**
     * Encodes a whole array into one packet stream, using runBuffer and literalBuffer as scratch.
     * runLength counts repeats after the first copy of a byte, and a pending literal is flushed as
     * soon as a repeat appears. For [1, 2, 2] the literal takes 1 and 2 with header 1, then
     * runLength = -1 adds 0, 2, giving 1, 1, 2, 0, 2, which decodeLine reads back as 1, 2, 2.
     */
    fun encode(decoded: ByteArray): ByteArray {
        // A single byte becomes header 0 plus that byte; an empty input yields an empty result.
        if (decoded.size == 1) {
            val result = ByteArray(2)
            result[1] = decoded[0]
            return result
        }

        var outPos = 0
        var literalCount = 0
        var literalPos = 0
        var runLength = 0
        var prevByte: Byte = 0
        var i = 0
        while (i < decoded.size) {
            if (i > 0) {
                if (prevByte == decoded[i]) {
                    // The first copy of the repeated byte joins the literal. The header written is
                    // literalCount, one less than the number of bytes flushed.
                    if (literalCount > 0) {
                        literalBuffer[literalPos++] = prevByte
                        runBuffer[outPos++] = literalCount.toByte()
                        System.arraycopy(literalBuffer, 0, runBuffer, outPos, literalPos)
                        outPos += literalPos
                        literalPos = 0
                        literalCount = 0
                        // -1 marks that the array ends on this repeat, so the tail writes one more
                        // copy under header 0.
                        if (i == decoded.size - 1) {
                            runLength = -1
                        }
                    } else {
                        runLength++
                    }
                } else {
                    if (runLength > 0) {
                        // Header -runLength repeats prevByte runLength+1 times, so three equal
                        // bytes give runLength 2 and the packet -2, b.
                        runBuffer[outPos++] = (-runLength).toByte()
                        runBuffer[outPos++] = prevByte
                        runLength = 0
                        // When the new byte is the last one, it starts the closing literal.
                        if (i == decoded.size - 1) {
                            literalBuffer[literalPos++] = decoded[i]
                            literalCount++
                        }
                    } else {
                        literalCount++
                        literalBuffer[literalPos++] = prevByte
                        if (i == decoded.size - 1) {
                            literalBuffer[literalPos++] = decoded[i]
                            literalCount++
                        }
                    }
                }
            }
            prevByte = decoded[i]
            i++
        }

        // The tail writes the pending run or the single trailing copy first, then any pending
        // literal.
        if (runLength == -1) {
            runBuffer[outPos++] = 0
            runBuffer[outPos++] = prevByte
        }
        // runLength 1 means two equal bytes, written as -1, b.
        if (runLength == 1) {
            runBuffer[outPos++] = -1
            runBuffer[outPos++] = prevByte
        }
        if (runLength > 1) {
            runBuffer[outPos++] = (-runLength).toByte()
            runBuffer[outPos++] = prevByte
        }
        // The header is one less than the number of literal bytes: [1, 2, 3] ends with count 3 and
        // writes 2, 1, 2, 3.
        if (literalCount > 0) {
            literalCount--
            runBuffer[outPos++] = literalCount.toByte()
            System.arraycopy(literalBuffer, 0, runBuffer, outPos, literalPos)
            outPos += literalPos
        }

        val result = ByteArray(outPos)
        System.arraycopy(runBuffer, 0, result, 0, outPos)
        return result
    }

    /**
     * Returns the byte count encode would produce for the first elementSize bytes of decoded. It
     * follows the same branches but only adds sizes. For [1, 2, 2] it adds 3 for the flushed
     * literal and 2 for the tail, giving 5, the length encode returns.
     */
    fun measure(decoded: ByteArray, elementSize: Int): Int {
        // Matches the two-byte output encode gives for a single byte.
        if (elementSize == 1) return 2

        var encodedSize = 0
        var literalSize = 0
        var literalCount = 0
        var runLength = 0
        var prevByte: Byte = 0
        var i = 0
        while (i < elementSize) {
            if (i > 0) {
                if (prevByte == decoded[i]) {
                    if (literalCount > 0) {
                        // Adds the header, the pending literal bytes and the absorbed first copy
                        // of the repeat.
                        encodedSize += literalSize + 2
                        literalSize = 0
                        literalCount = 0
                        if (i == elementSize - 1) {
                            runLength = -1
                        }
                    } else {
                        runLength++
                    }
                } else {
                    if (runLength > 0) {
                        encodedSize += 2
                        runLength = 0
                        if (i == elementSize - 1) {
                            literalSize++
                            literalCount++
                        }
                    } else {
                        literalCount++
                        literalSize++
                        if (i == elementSize - 1) {
                            literalSize++
                            literalCount++
                        }
                    }
                }
            }
            prevByte = decoded[i]
            i++
        }

        if (runLength == -1) {
            encodedSize += 2
        }
        if (runLength == 1) {
            encodedSize += 2
        }
        if (runLength > 1) {
            encodedSize += 2
        }
        if (literalCount > 0) {
            literalCount--
            encodedSize += literalSize + 1
        }

        return encodedSize
    }

    /**
     * Encodes decoded as rows of chunkSize bytes, covering only the first size / chunkSize whole
     * rows. Each row is cut into 128-byte fragments plus a tail, so 300 gives 128, 128, 44. Every
     * fragment is encoded separately, and its encoded size is added to that row's entry in
     * lineLengths.
     */
    fun encodeChunks(decoded: ByteArray, chunkSize: Int): Encoded {
        val rowCount = decoded.size / chunkSize
        val fragmentLengths = ArrayList<Int>()
        var lineCount = 0
        var offset = 0
        var cumulativeLength = 0
        val maxRunLen = 128

        // The buffer is replaced rather than copied because no headers are held yet, and the
        // header count never exceeds the byte count.
        if (sharedBuffer.size < decoded.size) {
            sharedBuffer = IntArray(decoded.size)
        }

        // 把每行拆成不超过 maxRunLen 字节的段
        for (index in 0 until rowCount) {
            val remaining = decoded.size - index * chunkSize
            if (remaining < chunkSize) {
                fragmentLengths.add(remaining)
                lineCount++
            } else {
                lineCount++
                if (maxRunLen < chunkSize) {
                    // 能放下多段，均按 maxRunLen 拆分
                    val tail = chunkSize % maxRunLen
                    for (fullChunkNo in 0 until chunkSize / maxRunLen) {
                        fragmentLengths.add(maxRunLen)
                    }
                    if (tail > 0) {
                        fragmentLengths.add(tail)
                    }
                } else {
                    // 单段即可容纳
                    fragmentLengths.add(chunkSize)
                }
            }
        }

        val lineLengths = IntArray(lineCount)
        var flatPos = 0
        var lineIdx = 0
        for (i in 0 until fragmentLengths.size) {
            val chunk = decoded.copyOfRange(offset, offset + fragmentLengths[i])
            offset += fragmentLengths[i]

            val encoded = encode(chunk)
            lineLengths[lineIdx] += encoded.size

            cumulativeLength += fragmentLengths[i]
            // Moves to the next row once its fragments add up to chunkSize.
            if (cumulativeLength == chunkSize) {
                lineIdx++
                cumulativeLength = 0
            }

            // 记录每个数据包的头字节
            var src = 0
            // Uses the same header scan as the decoders, run on encode's output.
            while (src < encoded.size) {
                sharedBuffer[flatPos++] = encoded[src].toInt()
                if (encoded[src] < 0) {
                    src += 2
                } else {
                    src += encoded[src].toInt() + 2
                }
            }
        }

        val flat = IntArray(flatPos)
        System.arraycopy(sharedBuffer, 0, flat, 0, flatPos)
        return Encoded(lineLengths, flat)
    }

    /** Encoded byte count of every line, and the header byte of every packet in order */
    class Encoded(lineLen: IntArray, countList: IntArray) {
        val lineLengths: IntArray = lineLen
        /**
         * counts and countsView refer to the same array, which countList also returns.
         */
        val counts: IntArray = countList
        val countsView: IntArray = countList

        fun countList(): IntArray = countsView
    }
}
