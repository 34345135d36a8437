package com.telvifen.graphics.cachedImage

import com.telvifen.serialize.SerializableClass

/**
 * Reduction of a cached image relative to the raw image: SCALE_n holds 1/n of the raw size.
 * DEFAULT stands for the manager's default type and has no scale of its own.
 */
@SerializableClass
enum class CachedImageType(private val scale: Int) {
    /**
     * The 0 is never handed out: getScale throws for DEFAULT instead.
     */
    DEFAULT(0),
    SCALE_1(1),
    SCALE_2(2),
    SCALE_4(4),
    SCALE_8(8),
    SCALE_16(16);

    fun getScale(): Int {
        checkValid()
        return scale
    }

    /** Throws for DEFAULT, which must be resolved to a real type first. */
    fun checkValid() {
        check(this != DEFAULT) { "DEFAULT has no scale; resolve it to the default type first" }
    }

    companion object {
        /**
         * The type for a reduction ratio of 1, 2, 4, 8 or 16; any other ratio gives the largest
         * type whose scale does not exceed it (SCALE_1 below 2).
         */
        fun forReductionRatio(ratio: Int): CachedImageType {
            // Examples: ratio 6 gives SCALE_4, 20 gives SCALE_16, and 0 or a negative ratio gives
            // SCALE_1.
            return entries.filter { it != DEFAULT && it.scale <= ratio }.maxByOrNull { it.scale } ?: SCALE_1
        }
    }
}
