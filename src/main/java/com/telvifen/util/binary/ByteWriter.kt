/*
 * Accumulates binary output in an in-memory stream, encoding each fixed-width value into an
 * eight-byte scratch buffer in the chosen byte order and copying just its leading bytes out.
 * writeValue dispatches on the runtime type to the typed writers, falling back to functions
 * registered per class; strings, byte arrays, lists and fill reduce to repeated typed writes.
 * padTo zero-fills up to an alignment boundary via Layout.alignUp, and toByteArray returns what
 * has been written.
 */
package com.telvifen.util.binary

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.reflect.KClass

/**
 * 変換した結果をためて置く場所
 */
class ByteWriter {
    private val out = ByteArrayOutputStream()

    /**
     * Sized for the widest type, a Long; every typed write resets position to 0 so only bytes
     * 0..N-1 are copied out.
     */
    private val scratch = ByteArray(Long.SIZE_BYTES)
    private val scratchBuffer = ByteBuffer.wrap(scratch)
    private var littleEndian: Boolean = true

    private val writers: MutableMap<KClass<*>, (ByteWriter, Any) -> Unit> = HashMap()

    init {
        this.setLittleEndian(true)
    }

    /**
     * Affects later writes only; with the default little-endian, writeInt(1) emits 01 00 00 00,
     * big-endian 00 00 00 01.
     */
    fun setLittleEndian(value: Boolean) {
        littleEndian = value
        applyByteOrder()
    }

    private fun applyByteOrder() {
        scratchBuffer.order(if (this.littleEndian) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
    }

    /**
     * 変換した結果をためて置くストリームのサイズ
     */
    fun size(): Int {
        return out.size()
    }

    /**
     * Byte型を書き込む
     */
    fun writeByte(b1: Byte) {
        scratchBuffer.position(0)
        scratchBuffer.put(b1)
        out.write(scratch, 0, 1)
    }

    /**
     * Short型を書き込む
     */
    fun writeShort(s: Short) {
        scratchBuffer.position(0)
        scratchBuffer.putShort(s)
        out.write(scratch, 0, Short.SIZE_BYTES)
    }

    /**
     * Int型を書き込む
     */
    fun writeInt(value: Int) {
        scratchBuffer.position(0)
        scratchBuffer.putInt(value)
        out.write(scratch, 0, Int.SIZE_BYTES)
    }

    /**
     * Float型を書き込む
     */
    fun writeFloat(flaot: Float) {
        scratchBuffer.position(0)
        scratchBuffer.putFloat(flaot)
        out.write(scratch, 0, Float.SIZE_BYTES)
    }

    /**
     * Long型を書き込む
     */
    fun writeLong(l: Long) {
        scratchBuffer.position(0)
        scratchBuffer.putLong(l)
        out.write(scratch, 0, Long.SIZE_BYTES)
    }

    /**
     * String型を UTF-8 で書き込む
     */
    fun writeString(value: String, zeroTerminate: Boolean = false) {
        // Kotlin's toByteArray encodes as UTF-8, so a non-ASCII character yields several bytes;
        // the optional terminator is a single 0 byte.
        val bytes = value.toByteArray()
        for (b in bytes) writeValue(b)
        if (zeroTerminate) {
            // ここで終端付与を実施している...
            writeValue(0.toByte())
        }
    }

    fun writeValue(it: Any) {
        // A Boolean becomes a four-byte Int, 1 or 0; a String goes through writeString without a
        // terminator.
        when (it) {
            is Byte -> this.writeByte(it)
            is Short -> this.writeShort(it)
            is Int -> this.writeInt(it)
            is Float -> this.writeFloat(it)
            is Long -> this.writeLong(it)
            is String -> this.writeString(it)
            is Boolean -> this.writeInt(if (it) 1 else 0)

            else -> {
                // 登録済みの書き込み関数を型で検索する
                val writer = writers[it::class]
                // The lookup matches the exact runtime class, so a subclass of a registered type
                // is not found and throws.
                if (writer != null) {
                    writer(this, it)
                } else {
                    throw IllegalArgumentException("Not supported type: ${it.javaClass.simpleName}")
                }
            }
        }
    }

    /**
     * ByteArray型を書き込む
     */
    fun writeBytes(bytes: ByteArray) {
        for (b in bytes) {
            writeByte(b)
        }
    }

    fun <T : Any> writeList(list: List<T>) {
        list.forEach { writeValue(it) }
    }

    /**
     * 保存データ束のバイトを指定された外部指定のbyteのまとまり数に達するまで、書き込み
     */
    fun padTo(pad: Int) {
        val current = size()
        // alignUp rounds up, e.g. size 5 with pad 4 gives 8, so three zero bytes are written; an
        // already aligned size writes nothing.
        val targetAligned = Layout.alignUp(current, pad)
        val paddingBytes = targetAligned - current
        if (paddingBytes <= 0) return
        fill(0x00.toByte(), paddingBytes)
        assert(targetAligned == size())
    }

    /**
     * 指定したバイトを count 個書き込む
     */
    fun fill(b: Byte, count: Int) {
        for (i in 0 until count) {
            this.writeByte(b)
        }
    }

    /**
     * 書き込んだデータのバイト配列
     */
    fun toByteArray(): ByteArray {
        return out.toByteArray()
    }

    fun toByteList(): List<Byte> {
        return this.toByteArray().asList()
    }

    /**
     * Registering the same class again replaces the earlier writer; the unchecked cast means kc
     * must be the class of the T values.
     */
    fun <T : Any> registerWriter(kc: KClass<*>, function: (ByteWriter, T) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        writers[kc] = function as (ByteWriter, Any) -> Unit
    }

    companion object
}
