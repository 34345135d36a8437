/*
 * Wraps a Font, exposes its name and fractional size, and measures text. Equality and hashing
 * follow the wrapped Font.
 */
package com.telvifen.type

import com.telvifen.graphics3d.type.GRectF
import com.telvifen.serialize.SerializableClass
import java.awt.Font
import java.awt.font.FontRenderContext

/**
 * フォント。java.awt.Font を包む。
 */
@SerializableClass
class CFont(
    /** 包んでいる java.awt.Font */
    val jFont: Font
)
{
    /** フォント名 */
    val name: String
        get() = jFont.name

    /** ポイントサイズ */
    val size: Float
        get() = jFont.size2D

    /**
     * text を描いたときの論理的な外接矩形（ベースライン原点、アンチエイリアスと小数メトリクスあり）。
     */
    fun calcBounds(text: String): GRectF
    {
        // With a null (identity) transform the bounds are not scaled for any device. y is usually
        // negative because glyphs rise above the baseline.
        val r = jFont.getStringBounds(text, FontRenderContext(null, true, true))
        return GRectF(r.x.toFloat(), r.y.toFloat(), r.width.toFloat(), r.height.toFloat())
    }

    override fun equals(other: Any?): Boolean = other is CFont && jFont == other.jFont

    override fun hashCode(): Int = jFont.hashCode()

    override fun toString(): String = "CFont(${jFont.name}, ${jFont.size2D})"
}
