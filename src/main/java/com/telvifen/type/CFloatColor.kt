/*
 * Mutators (set, clamp, reformat) change the instance in place and return it, so calls can be
 * chained. Copies and the companion defaults are always new instances. reinit copies another
 * color's components into this one through set.
 */
package com.telvifen.type

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.graphics3d.type.GVector4
import com.telvifen.inspector.FloatDef
import com.telvifen.serialize.SerializableClass

/**
 * 乗算色・スクリーン色などに使う RGBA の色。各成分は float で、範囲外の値も持てる（clamp で 0..1 に収める）。
 *
 * r, g, b, a はフィールドとして公開し、Java形式の getR()/setR() なども持つ。
 */
@SerializableClass
class CFloatColor(
    r: Float = 1f,
    g: Float = 1f,
    b: Float = 1f,
    a: Float = 1f
) : ICopyable
{
    // @JvmField makes r a plain public field with no generated accessors, which is what lets the
    // hand-written getR/setR below exist without a JVM signature clash.
    @JvmField
    @FloatDef(order = 100)
    var r: Float = r

    @JvmField
    @FloatDef(order = 110)
    var g: Float = g

    @JvmField
    @FloatDef(order = 120)
    var b: Float = b

    @JvmField
    @FloatDef(order = 130)
    var a: Float = a

    constructor(c: CFloatColor) : this(c.r, c.g, c.b, c.a)

    // Components are taken as they are, with no scaling or clamping.
    constructor(c: CColor) : this(c.r, c.g, c.b, c.a)

    fun getR(): Float = r

    fun getG(): Float = g

    fun getB(): Float = b

    fun getA(): Float = a

    fun setR(v: Float)
    {
        r = v
    }

    fun setG(v: Float)
    {
        g = v
    }

    fun setB(v: Float)
    {
        b = v
    }

    fun setA(v: Float)
    {
        a = v
    }

    fun set(c: CFloatColor): CFloatColor
    {
        r = c.r
        g = c.g
        b = c.b
        a = c.a
        return this
    }

    /** 各成分を 0..1 に収める */
    fun clamp(): CFloatColor
    {
        // coerceIn maps 1.2 to 1 and -0.3 to 0, but a NaN component passes through unchanged.
        r = r.coerceIn(0f, 1f)
        g = g.coerceIn(0f, 1f)
        b = b.coerceIn(0f, 1f)
        a = a.coerceIn(0f, 1f)
        return this
    }

    /** 計算誤差を除く: rounds each component to 6 decimals and makes NaN 0 */
    fun reformat(): CFloatColor
    {
        // Example: 0.1234567 becomes 123456.7, rounds to 123457, and gives 0.123457 after the
        // float division.
        fun fix(v: Float): Float = if (v.isNaN()) 0f else Math.round(v * 1_000_000.0) / 1_000_000f
        r = fix(r)
        g = fix(g)
        b = fix(b)
        a = fix(a)
        return this
    }

    /** シェーダーに渡す (r, g, b, 1) */
    fun toGVector4RGB(): GVector4 = GVector4(r, g, b, 1f)

    /** 同じ値の新しいインスタンス */
    override fun reflectCopy(): CFloatColor = CFloatColor(this)

    // param is not used, so the result is the same as reflectCopy.
    override fun deepCopy(param: CopyParam): CFloatColor = CFloatColor(this)

    override fun reinit(source: ICopyable, param: CopyParam)
    {
        // Any source that is not a CFloatColor ends in IllegalStateException before any component
        // is written.
        val src = source as? CFloatColor
            ?: throw IllegalStateException("reinit type mismatch : $source")
        set(src)
    }

    override fun equals(other: Any?): Boolean =
        other is CFloatColor && r == other.r && g == other.g && b == other.b && a == other.a

    override fun hashCode(): Int = ((31 * r.hashCode() + g.hashCode()) * 31 + b.hashCode()) * 31 + a.hashCode()

    // String.format uses the default locale, so the decimal separator can differ between systems.
    override fun toString(): String = String.format("CFloatColor[%.3f, %.3f, %.3f, %.3f]", r, g, b, a)

    companion object
    {
        /** 乗算色の既定値（白: 色を変えない） */
        fun defaultMultiplyColor(): CFloatColor = CFloatColor(1f, 1f, 1f, 1f)

        /** スクリーン色の既定値（黒: 色を変えない） */
        fun defaultScreenColor(): CFloatColor = CFloatColor(0f, 0f, 0f, 1f)
    }
}
