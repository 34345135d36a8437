/*
 * Reads fixed-width integers in sequence from a byte array through a ByteBuffer whose byte order
 * defaults to little-endian; each read advances the shared position.
 */
package com.telvifen.util.binary

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.reflect.KClass

class ByteReader(private val bytes: ByteArray = ByteArray(0)) {
    private val buffer = ByteBuffer.wrap(bytes)
    private var littleEndian: Boolean = true
    private val readers: MutableMap<KClass<*>, (ByteReader) -> Any> = HashMap()

    init {
        this.setLittleEndian(true)
    }

    fun setLittleEndian(value: Boolean) {
        littleEndian = value
        applyByteOrder()
    }

    private fun applyByteOrder() {
        buffer.order(if (this.littleEndian) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
    }

    /**
     * Consumes four bytes at the current position; with fewer than four left ByteBuffer throws
     * BufferUnderflowException.
     */
    fun readInt(): Int = buffer.int

    fun readLong(): Long = buffer.long

    fun hasRemaining(): Boolean = buffer.hasRemaining()
}
