/*
 * Writes and reads a binary archive through paired writers and readers, backed either by a
 * RandomAccessFile or by an in-memory byte array. Every primitive is XORed with a caller-supplied
 * int key on write and XORed again with the same key on read. A reader therefore has to replay the
 * writer's exact sequence of calls and keys. Multi-byte values are stored high byte first in both
 * backends, so output from either writer can be read by either reader. Strings are stored as a
 * varint byte count followed by the bytes encoded with ArchiveFormat.UTF_8.
 */
package com.telvifen.serialize.archiver

import com.telvifen.serialize.DontObfuscateForDebug
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

@DontObfuscateForDebug
object RandomAccess {
    /**
     * Subclasses supply positioning and the raw primitives. The shared boolean, varint and string
     * encodings below are built only on writeByte and writeBytes, so they get the same masking in
     * both backends.
     */
    abstract class Writer {
        abstract fun seek(offset: Long)
        abstract fun getPosition(): Long
        abstract fun writePadding(count: Int)

        /**
         * Before masking, true becomes 1 and false becomes 0. readBoolean treats any nonzero
         * unmasked byte as true.
         */
        fun writeBoolean(value: Boolean, key: Int) {
            writeByte(if (value) 0x1 else 0x0, key)
        }

        abstract fun writeByte(b: Byte, key: Int)
        abstract fun writeShort(s: Short, key: Int)
        abstract fun writeInt(value: Int, key: Int)
        abstract fun writeLong(value: Long, key: Int)
        /**
         * Contract: bytes[offset, offset+length) are XORed in place with key before being written.
         * When restore is true they are XORed again afterwards, which returns them to their
         * original values; otherwise the caller's array stays masked. A key of 0 skips both loops.
         */
        abstract fun writeBytes(bytes: ByteArray, offset: Int, length: Int, key: Int, restore: Boolean)

        // Big-endian varint: 7 bits per byte, the high bit marks that more bytes follow
        fun writeVarInt(value: Int, key: Int) {
            if (value < 0x80) {
                writeByte(value.toByte(), key)
            } else if (value < 0x4000) {
                writeByte((((value ushr 7) and 0x7F) or 0x80).toByte(), key)
                writeByte((value and 0x7F).toByte(), key)
            } else if (value < 0x200000) {
                writeByte((((value ushr 14) and 0x7F) or 0x80).toByte(), key)
                writeByte((((value ushr 7) and 0x7F) or 0x80).toByte(), key)
                writeByte((value and 0x7F).toByte(), key)
            } else if (value < 0x10000000) {
                writeByte((((value ushr 21) and 0x7F) or 0x80).toByte(), key)
                writeByte((((value ushr 14) and 0x7F) or 0x80).toByte(), key)
                writeByte((((value ushr 7) and 0x7F) or 0x80).toByte(), key)
                writeByte((value and 0x7F).toByte(), key)
            } else {
                throw Exception("Not supported  _$value")
            }
        }


        fun writeString(value: String, key: Int) {
            val bytes = value.toByteArray(ArchiveFormat.UTF_8)
            // The prefix counts encoded bytes, not characters. bytes is a fresh array from
            // toByteArray, so passing restore false leaves no caller's data masked.
            writeVarInt(bytes.size, key)
            writeBytes(bytes, 0, bytes.size, key, false)
        }
    }


    /**
     * Opens the file in "rw" mode at construction, creating it if absent; bytes beyond those
     * written are left in place. close must be called to release the handle. RandomAccessFile
     * writes multi-byte values high byte first, matching ArrayWriter.
     */
    class FileWriter(private val file: File) : Writer() {

        val randomFile = RandomAccessFile(file, "rw")

        @Throws(IOException::class)
        fun close() {
            randomFile.close()
        }

        override fun seek(offset: Long) {
            randomFile.seek(offset)
        }

        override fun getPosition(): Long {
            return randomFile.filePointer
        }

        /**
         * Padding is zero bytes written without the key.
         */
        override fun writePadding(count: Int) {
            repeat(count) {
                randomFile.writeByte(0)
            }
        }

        override fun writeByte(b: Byte, key: Int) {
            // Only the low 8 bits of key change the byte; writeShort likewise uses only the low
            // 16.
            randomFile.writeByte((b.toInt() xor key).toByte().toInt())
        }

        override fun writeShort(s: Short, key: Int) {
            randomFile.writeShort((s.toInt() xor key).toShort().toInt())
        }

        override fun writeInt(value: Int, key: Int) {
            randomFile.writeInt(value.xor(key))
        }

        override fun writeLong(value: Long, key: Int) {
            // The mask repeats key in both 32-bit halves; for key 5 it is 0x0000000500000005. Both
            // readers build the same mask in readLong.
            randomFile.writeLong(value.xor(key.toLong().shl(32).or(key.toLong())))
        }

        override fun writeBytes(bytes: ByteArray, offset: Int, length: Int, key: Int, restore: Boolean) {
            if (key != 0) {
                for (i in offset until offset + length) {
                    bytes[i] = (bytes[i].toInt() xor key).toByte()
                }
            }
            randomFile.write(bytes, offset, length)
            if (key != 0 && restore) {
                // Restore source from xor
                for (i in offset until offset + length) {
                    bytes[i] = (bytes[i].toInt() xor key).toByte()
                }
            }
        }
    }


    /**
     * position is the next write index and buffer the growable store. size is the furthest index
     * ever required, so seeking back to patch earlier data never shrinks the output.
     */
    class ArrayWriter(initialLength: Int = 100 * 1024) : Writer() {
        private var position: Int = 0
        private var buffer = ByteArray(initialLength)
        private var size = 0

        fun close() {
        }

        /**
         * Copies bytes 0 until size. Ranges skipped by seek or padding come out as whatever the
         * buffer holds there, which is zero if never written.
         */
        fun toByteArray(): ByteArray {
            val res = ByteArray(size)
            System.arraycopy(buffer, 0, res, 0, size)
            return res
        }

        /**
         * Seeking past the current end grows the buffer and raises size just as a write would, so
         * the skipped range becomes part of toByteArray's result.
         */
        override fun seek(offset: Long) {
            ensureCapacity(offset.toInt())
            position = offset.toInt()
        }

        override fun getPosition(): Long {
            return position.toLong()
        }

        override fun writePadding(count: Int) {
            val end = position + count
            ensureCapacity(end)
            position = end
        }

        override fun writeByte(b: Byte, key: Int) {
            ensureCapacity(position + 1)

            buffer[position++] = (b.toInt() xor key).toByte()
        }

        override fun writeShort(s: Short, key: Int) {
            ensureCapacity(position + 2)

            // The 16-bit value is masked first, then split high byte first.
            val v = (s.toInt() xor key).toShort()
            buffer[position++] = ((v.toInt() ushr 8) and 0xFF).toByte()
            buffer[position++] = (v.toInt() and 0xFF).toByte()
        }

        override fun writeInt(value: Int, key: Int) {
            ensureCapacity(position + 4)

            val v = value.xor(key)
            buffer[position++] = ((v ushr 24) and 0xFF).toByte()
            buffer[position++] = ((v ushr 16) and 0xFF).toByte()
            buffer[position++] = ((v ushr 8) and 0xFF).toByte()
            buffer[position++] = (v and 0xFF).toByte()
        }

        override fun writeLong(value: Long, key: Int) {
            ensureCapacity(position + 8)

            val v = value.xor(key.toLong().shl(32).or(key.toLong()))
            buffer[position++] = ((v ushr 56) and 0xFF).toByte()
            buffer[position++] = ((v ushr 48) and 0xFF).toByte()
            buffer[position++] = ((v ushr 40) and 0xFF).toByte()
            buffer[position++] = ((v ushr 32) and 0xFF).toByte()

            buffer[position++] = ((v ushr 24) and 0xFF).toByte()
            buffer[position++] = ((v ushr 16) and 0xFF).toByte()
            buffer[position++] = ((v ushr 8) and 0xFF).toByte()
            buffer[position++] = (v and 0xFF).toByte()
        }

        override fun writeBytes(bytes: ByteArray, offset: Int, length: Int, key: Int, restore: Boolean) {
            ensureCapacity(position + length)
            if (key != 0) {
                for (i in offset until offset + length) {
                    bytes[i] = (bytes[i].toInt() xor key).toByte()
                }
            }
            System.arraycopy(bytes, offset, this.buffer, position, length)
            if (key != 0 && restore) {
                // Restore source from xor
                for (i in offset until offset + length) {
                    bytes[i] = (bytes[i].toInt() xor key).toByte()
                }
            }
            position += length
        }

        /**
         * Records requiredLength as the new size if it is larger. The buffer grows only when its
         * capacity is not strictly greater, to the larger of double the old length and
         * requiredLength. Example: the default 102400 grows to 204800 when 102401 is required.
         */
        private fun ensureCapacity(requiredLength: Int) {
            if (size < requiredLength) size = requiredLength
            if (buffer.size > requiredLength) return
            val buf = ByteArray(maxOf(buffer.size * 2, requiredLength))
            System.arraycopy(buffer, 0, buf, 0, buffer.size)
            buffer = buf
        }
    }

    /**
     * Mirror of Writer. Each read must use the same type, order and key as the matching write, or
     * later values decode as garbage.
     */
    abstract class Reader {


        fun readBoolean(key: Int): Boolean {
            return readByte(key).toInt() != 0
        }

        abstract fun seek(position: Long)
        abstract fun close()
        abstract fun skip(count: Int)

        abstract fun readByte(key: Int): Byte
        abstract fun readShort(key: Int): Short
        abstract fun readInt(key: Int): Int
        abstract fun readLong(key: Int): Long
        abstract fun readBytes(length: Int, target: ByteArray?, key: Int): ByteArray

        // Big-endian varint: 7 bits per byte, the high bit marks that more bytes follow
        fun readVarInt(key: Int): Int {
            val i1 = readByte(key)
            if ((i1.toInt() and 0x80) == 0) {
                return (i1.toInt() and 0xFF)
            } else {
                val i2 = readByte(key)
                if ((i2.toInt() and 0x80) == 0) {
                    return ((i1.toInt() and 0x7F) shl 7) or (i2.toInt() and 0x7F)
                } else {
                    val i3 = readByte(key)
                    if ((i3.toInt() and 0x80) == 0) {
                        return ((i1.toInt() and 0x7F) shl 14) or ((i2.toInt() and 0x7F) shl 7) or (i3.toInt() and 0xFF)
                    } else {
                        val i4 = readByte(key)
                        if ((i4.toInt() and 0x80) == 0) {
                            return ((i1.toInt() and 0x7F) shl 21) or ((i2.toInt() and 0x7F) shl 14) or ((i3.toInt() and 0x7F) shl 7) or (i4.toInt() and 0xFF)
                        }
                        else throw Exception("Not supported  _")
                    }
                }
            }

        }

        /**
         * The buffer is shared across readString calls on this reader. readBytes reuses it when it
         * is long enough, so it can be longer than the string; only its first length bytes are
         * decoded.
         */
        @Transient
        private var cache: ByteArray? = null
        fun readString(key: Int): String {
            val length = readVarInt(key)
            cache = readBytes(length, cache, key)
            return String(cache!!, 0, length, ArchiveFormat.UTF_8)
        }
    }

    /**
     * Opens the file read-only. The randomFile initializer is declared below the methods, but it
     * runs at construction, before any of them can be called.
     */
    class FileReader(private val file: File) : Reader() {

        override fun seek(position: Long) {
            randomFile.seek(position)
        }

        override fun close() {
            randomFile.close()
        }

        val randomFile = RandomAccessFile(file, "r")

        /**
         * Reads byte by byte, so skipping past the end of the file raises the EOFException of
         * RandomAccessFile.readByte. seek, by contrast, can move past the end without error.
         */
        override fun skip(count: Int) {
            repeat(count) {
                randomFile.readByte()
            }
        }

        override fun readByte(key: Int): Byte {
            return (randomFile.readByte().toInt() xor key).toByte()
        }

        override fun readShort(key: Int): Short {
            return (randomFile.readShort().toInt() xor key).toShort()
        }

        override fun readInt(key: Int): Int {
            return randomFile.readInt().xor(key)
        }

        override fun readLong(key: Int): Long {
            return randomFile.readLong().xor(key.toLong().shl(32).or(key.toLong()))
        }

        override fun readBytes(length: Int, target: ByteArray?, key: Int): ByteArray {
            // target is reused only when it holds at least length bytes; otherwise a new array is
            // made. Bytes past length in a reused target keep their old contents.
            val res: ByteArray = if (target != null && target.size >= length) target else ByteArray(length)
            randomFile.read(res, 0, length)
            if (key != 0) {
                for (i in 0 until length) {
                    res[i] = (res[i].toInt() xor key).toByte()
                }
            }
            return res
        }
    }

    /**
     * Reads the caller's array in place, without copying it. seek and skip accept any position; a
     * position past the end surfaces only on the next read, as ArrayIndexOutOfBoundsException.
     */
    class ArrayReader(private val bytes: ByteArray) : Reader() {
        private var pos = 0
        override fun seek(position: Long) {
            pos = position.toInt()
        }

        override fun close() {
        }

        override fun skip(count: Int) {
            pos += count
        }

        override fun readByte(key: Int): Byte {
            val res: Byte = bytes[pos++]
            return (res.toInt() xor key).toByte()
        }

        override fun readShort(key: Int): Short {
            // The two bytes are combined high byte first, then masked as one 16-bit value,
            // mirroring ArrayWriter.writeShort.
            val res: Short = (
                    ((bytes[pos++].toInt() and 0xFF).toLong() shl 8) or
                            ((bytes[pos++].toInt() and 0xFF).toLong() shl 0)).toShort()
            return (res.toInt() xor key).toShort()
        }

        override fun readInt(key: Int): Int {
            val res: Int = (
                    ((bytes[pos++].toInt() and 0xFF).toLong() shl 24) or
                            ((bytes[pos++].toInt() and 0xFF).toLong() shl 16) or
                            ((bytes[pos++].toInt() and 0xFF).toLong() shl 8) or
                            ((bytes[pos++].toInt() and 0xFF).toLong() shl 0)).toInt()
            return res.xor(key)
        }

        /**
         * Each byte is masked with 0xFF after widening, so a negative byte's sign extension cannot
         * set the higher bits.
         */
        override fun readLong(key: Int): Long {
            val res: Long = (
                    ((bytes[pos++].toLong() and 0xFF).toLong() shl 56) or
                            ((bytes[pos++].toLong() and 0xFF).toLong() shl 48) or
                            ((bytes[pos++].toLong() and 0xFF).toLong() shl 40) or
                            ((bytes[pos++].toLong() and 0xFF).toLong() shl 32) or
                            ((bytes[pos++].toLong() and 0xFF).toLong() shl 24) or
                            ((bytes[pos++].toLong() and 0xFF).toLong() shl 16) or
                            ((bytes[pos++].toLong() and 0xFF).toLong() shl 8) or
                            ((bytes[pos++].toLong() and 0xFF).toLong() shl 0))
            return res.xor(key.toLong().shl(32).or(key.toLong()))
        }

        override fun readBytes(length: Int, target: ByteArray?, key: Int): ByteArray {
            val res: ByteArray = if (target != null && target.size >= length) target else ByteArray(length)
            // Copies length bytes starting at pos, advances pos past them, then unmasks them in
            // res.
            System.arraycopy(bytes, pos, res, 0, length)
            pos += length
            if (key != 0) {
                for (i in 0 until length) {
                    res[i] = (res[i].toInt() xor key).toByte()
                }
            }
            return res
        }
    }

}
