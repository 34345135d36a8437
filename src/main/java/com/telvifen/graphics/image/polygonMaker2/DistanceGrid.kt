package com.telvifen.graphics.image.polygonMaker2

import jp.telvifen.type_editor.EditorPoint
import jp.lanlanex.util.ArrayUtil
import com.telvifen.util.MathUtil

/**
 * Per-pixel grid holding a copy of a [RegionMap]'s short labels and a byte level for each pixel, initialised to 0xFF.
 */
class DistanceGrid(key: RegionMap, val flag: Boolean) {

    companion object {

        private const val MIN_LEVEL = 1
        private const val MID_LEVEL = 64
        private const val MAX_LEVEL = 250
    }

    val width: Int = key.width
    val height: Int = key.height

    private val shortValues: ShortArray
    private val byteValues: ByteArray

    init {
        val labels = key.labels
        // Copied, so label writes through [setShortAt] never change the source map.
        shortValues = ArrayUtil.copy(labels)!!
        byteValues = ByteArray(labels.size)
        // 0xFF reads back as 255, which is above [MAX_LEVEL], so [setByteAt] can never store that
        // value.
        byteValues.fill(0xff.toByte())
    }

    /**
     * Stores a byte level at (x, y), capped at [MAX_LEVEL], and returns the stored value.
     */
    fun setByteAt(x: Int, y: Int, value: Int): Int {
        var level = value
        // Only the upper end is capped; values below 0 are cut to their low byte.
        if (level > MAX_LEVEL) level = MAX_LEVEL
        // Unlike the short accessors, coordinates are not clamped and an out-of-range index
        // throws.
        byteValues[x + y * width] = level.toByte()
        return level
    }

    fun getByteAt(x: Int, y: Int): Int =
        byteValues[x + y * width].toInt() and 0xFF

    /**
     * Reads the byte level at [p] rounded to the nearest pixel and clamped to the grid bounds.
     */
    fun getByteAtPoint(p: EditorPoint): Int {
        // Adding 0.5 before truncation rounds non-negative coordinates; 2.6 becomes 3. Negative
        // values are clamped to 0.
        val x = MathUtil.clamp((p.x + 0.5).toInt(), 0, width - 1)
        val y = MathUtil.clamp((p.y + 0.5).toInt(), 0, height - 1)
        return byteValues[x + y * width].toInt() and 0xFF
    }

    /**
     * Write the label short at (x, y); coordinates are clamped to the grid bounds.
     */
    fun setShortAt(x: Int, y: Int, value: Int): Int {
        val x0 = MathUtil.clamp(x, 0, width - 1)
        val y0 = MathUtil.clamp(y, 0, height - 1)
        shortValues[x0 + y0 * width] = value.toShort()
        return value
    }

    fun getShortAt(x: Int, y: Int): Int {
        val x0 = MathUtil.clamp(x, 0, width - 1)
        val y0 = MathUtil.clamp(y, 0, height - 1)
        // Masking with 0xFFFF returns labels as 0 to 65535 rather than negative shorts.
        return shortValues[x0 + y0 * width].toInt() and 0xFFFF
    }
}
