/*
 * Provides alignment arithmetic and byte sizes of primitive types for binary layout.
 */
package com.telvifen.util.binary

object Layout {
    /**
     * Needs a power-of-two alignment: alignUp(5, 4) is (5+3) and ~3 = 8, while alignUp(8, 4) stays
     * 8.
     */
    fun alignUp(value: Int, alignment: Int): Int = (value + alignment - 1) and (alignment - 1).inv()

    fun sizeOf(type: Class<*>): Int {
        val size = when (type) {
            java.lang.Byte.TYPE -> java.lang.Byte.BYTES
            java.lang.Short.TYPE -> java.lang.Short.BYTES
            Integer.TYPE -> Integer.BYTES
            java.lang.Long.TYPE -> java.lang.Long.BYTES
            java.lang.Float.TYPE -> java.lang.Float.BYTES
            java.lang.Double.TYPE -> java.lang.Long.BYTES
            else -> {
                throw IllegalArgumentException("Supported Only Basic Type. {$type}")
            }
        }
        return size
    }
}
