/*
 * A mutable float 3D vector. Setters, set() and the compound operators change the receiver, while
 * the arithmetic operators and the conversions return new objects. normalize() rescales the
 * receiver and normalize_new() rescales a copy. deepCopy and reinit meet ICopyable by copying the
 * three components. equals compares the components with == and hashCode mixes the same three
 * values, so a vector used as a hash key must not be changed afterwards.
 */
package com.telvifen.graphics3d.type

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.inspector.FloatDef
import com.telvifen.serialize.SerializableClass
import kotlin.math.sqrt

/**
 * 3次元の点・ベクトル（float）。
 *
 * x, y, z はフィールドとして公開し、Java形式の setZ() なども持つ。
 */
@SerializableClass
class GVector3(
    x: Float = 0f,
    y: Float = 0f,
    z: Float = 0f
) : ICopyable
{
    @JvmField
    @FloatDef(order = 100)
    var x: Float = x

    @JvmField
    @FloatDef(order = 150)
    var y: Float = y

    @JvmField
    @FloatDef(order = 200)
    var z: Float = z

    constructor(v: GVector3) : this(v.x, v.y, v.z)

    fun getZ(): Float = z

    fun setX(value: Float)
    {
        x = value
    }

    fun setY(value: Float)
    {
        y = value
    }

    fun setZ(value: Float)
    {
        z = value
    }

    // Returns this so that calls can be chained, as in v.set(1f, 2f, 3f).normalize().
    fun set(x: Float, y: Float, z: Float): GVector3
    {
        this.x = x
        this.y = y
        this.z = z
        return this
    }

    fun set(v: GVector3): GVector3 = set(v.x, v.y, v.z)

    /** XY成分 */
    val xy: GVector2
        get() = GVector2(x, y)

    fun toVector2(): GVector2 = GVector2(x, y)

    fun toVector4(w: Float = 0f): GVector4 = GVector4(x, y, z, w)

    //----------------------------------------
    // operator function
    //----------------------------------------
    operator fun unaryMinus(): GVector3 = GVector3(-x, -y, -z)

    operator fun plus(v: GVector3): GVector3 = GVector3(x + v.x, y + v.y, z + v.z)

    operator fun minus(v: GVector3): GVector3 = GVector3(x - v.x, y - v.y, z - v.z)

    operator fun times(d: Float): GVector3 = GVector3(x * d, y * d, z * d)

    operator fun div(d: Float): GVector3 = GVector3(x / d, y / d, z / d)

    // The compound operators change the receiver in place and allocate nothing, unlike plus and
    // minus, which build a new vector.
    operator fun plusAssign(v: GVector3)
    {
        x += v.x
        y += v.y
        z += v.z
    }

    operator fun minusAssign(v: GVector3)
    {
        x -= v.x
        y -= v.y
        z -= v.z
    }

    operator fun timesAssign(d: Float)
    {
        x *= d
        y *= d
        z *= d
    }

    // Euclidean length, for example (3, 4, 0) gives sqrt(9 + 16 + 0) = 5.
    fun length(): Float = sqrt(x * x + y * y + z * z)

    /** 長さを1にして自分を返す。ゼロベクトルはそのまま */
    fun normalize(): GVector3
    {
        val len = length()
        // The check skips the division when the length is zero, which would otherwise make every
        // component NaN. For example, (3, 4, 0) becomes (0.6, 0.8, 0).
        if (len > 0f)
        {
            x /= len
            y /= len
            z /= len
        }
        return this
    }

    /** 長さを1にした新しいベクトル。ゼロベクトルはゼロベクトルを返す */
    fun normalize_new(): GVector3 = GVector3(this).normalize()

    //----------------------------------------
    // ICopyable
    //----------------------------------------
    override fun deepCopy(param: CopyParam): GVector3 = GVector3(this)

    override fun reinit(source: ICopyable, param: CopyParam)
    {
        // Only another GVector3 is accepted as the source, and any other type throws
        // IllegalStateException.
        val src = source as? GVector3
            ?: throw IllegalStateException("reinit type mismatch : $source")
        set(src)
    }

    override fun equals(other: Any?): Boolean
    {
        if (other !is GVector3)
        {
            return false
        }
        return x == other.x && y == other.y && z == other.z
    }

    // Combines the component hashes with the multiplier 31, so the order of x, y and z matters.
    override fun hashCode(): Int = (31 * x.hashCode() + y.hashCode()) * 31 + z.hashCode()

    // Each component is printed 7 wide with 3 decimals, for example [  1.000 ,  2.500 , -0.250].
    override fun toString(): String = String.format("[%7.3f ,%7.3f ,%7.3f]", x, y, z)
}
