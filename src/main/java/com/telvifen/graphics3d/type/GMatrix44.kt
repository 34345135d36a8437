/*
 * A 4x4 float matrix stored as sixteen named fields, where mRC is row R, column C; its in-place
 * methods return this so calls can be chained. The builders (scale, translate, the rotations,
 * setOrtho) start from identity and change only the entries they need. toArray flattens the matrix
 * column by column, the same order the 16-value constructor reads, so the two round-trip. invert
 * computes into a scratch matrix before copying to out, and createInverse turns a singular matrix
 * into null.
 */
package com.telvifen.graphics3d.type

import com.telvifen.inspector.HideInInspector
import com.telvifen.serialize.SerializableClass
import java.awt.geom.NoninvertibleTransformException
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * 4x4 行列（float）。mRC は R 行 C 列。
 *
 * 点は列ベクトルとして右から掛ける（p' = M p）。平行移動は m03, m13, m23 に入る。
 * 16個の値をとるコンストラクタは OpenGL と同じ列優先（m00, m10, m20, m30, m01, ...）で受け取る。
 */
@SerializableClass
class GMatrix44
{
    // Fields are declared column by column, and the diagonal defaults make a new instance the
    // identity.
    @HideInInspector var m00 = 1f
    @HideInInspector var m10 = 0f
    @HideInInspector var m20 = 0f
    @HideInInspector var m30 = 0f

    @HideInInspector var m01 = 0f
    @HideInInspector var m11 = 1f
    @HideInInspector var m21 = 0f
    @HideInInspector var m31 = 0f

    @HideInInspector var m02 = 0f
    @HideInInspector var m12 = 0f
    @HideInInspector var m22 = 1f
    @HideInInspector var m32 = 0f

    // The fourth column holds the translation applied to a column-vector point with w = 1.
    @HideInInspector var m03 = 0f
    @HideInInspector var m13 = 0f
    @HideInInspector var m23 = 0f
    @HideInInspector var m33 = 1f

    //----------------------------------------
    // constructor
    //----------------------------------------
    /** 単位行列 */
    constructor()

    constructor(m: GMatrix44)
    {
        set(m)
    }

    /** 列優先で16個の値を受け取る */
    constructor(
        m00: Float, m10: Float, m20: Float, m30: Float,
        m01: Float, m11: Float, m21: Float, m31: Float,
        m02: Float, m12: Float, m22: Float, m32: Float,
        m03: Float, m13: Float, m23: Float, m33: Float)
    {
        // The k-th argument lands in column k / 4, row k % 4, so the 13th value becomes m03, the X
        // translation.
        this.m00 = m00; this.m10 = m10; this.m20 = m20; this.m30 = m30
        this.m01 = m01; this.m11 = m11; this.m21 = m21; this.m31 = m31
        this.m02 = m02; this.m12 = m12; this.m22 = m22; this.m32 = m32
        this.m03 = m03; this.m13 = m13; this.m23 = m23; this.m33 = m33
    }

    fun set(m: GMatrix44): GMatrix44
    {
        m00 = m.m00; m10 = m.m10; m20 = m.m20; m30 = m.m30
        m01 = m.m01; m11 = m.m11; m21 = m.m21; m31 = m.m31
        m02 = m.m02; m12 = m.m12; m22 = m.m22; m32 = m.m32
        m03 = m.m03; m13 = m.m13; m23 = m.m23; m33 = m.m33
        return this
    }

    /** 単位行列に戻す */
    fun identity(): GMatrix44 = set(GMatrix44())

    /** 列優先の16要素（OpenGL にそのまま渡せる順） */
    fun toArray(out: FloatArray = FloatArray(16)): FloatArray
    {
        // out is overwritten at indices 0 to 15 and must hold at least 16 floats. Reusing one
        // buffer avoids an allocation per call.
        out[0] = m00; out[1] = m10; out[2] = m20; out[3] = m30
        out[4] = m01; out[5] = m11; out[6] = m21; out[7] = m31
        out[8] = m02; out[9] = m12; out[10] = m22; out[11] = m32
        out[12] = m03; out[13] = m13; out[14] = m23; out[15] = m33
        return out
    }

    //----------------------------------------
    // transform
    //----------------------------------------
    /** 点として変換する（w = 1、透視除算なし） */
    fun transformPoint(v: GVector3): GVector3 = transform(v)

    /** 点として変換する（w = 1、透視除算なし） */
    fun transformVector3(v: GVector3): GVector3 = transform(v)

    /** 平面の点 (x, y, 0) として変換し、x, y を返す */
    fun transformVector2(v: GVector2): GVector2 = transform(GVector3(v.x, v.y, 0f)).toVector2()

    //----------------------------------------
    // in-place operations (右から掛ける: 新しい変換は既存の変換より先に点に作用する)
    //----------------------------------------
    fun rotateX(rad: Float): GMatrix44 = set(multiply(createRotationX(rad)))

    // The product is built fully before set copies it back, so this can be both an operand and the
    // destination.
    fun rotateY(rad: Float): GMatrix44 = set(multiply(createRotationY(rad)))

    /**
     * 正射影行列を設定する（glOrtho と同じ）。既存の値は置き換える。
     */
    fun setOrtho(left: Float, right: Float, bottom: Float, top: Float, zNear: Float, zFar: Float): GMatrix44
    {
        // The reset leaves the off-diagonal entries and m33 at identity, so only six entries
        // change. For example, left 0 and right 100 give m00 = 0.02 and m03 = -1, which send x = 0
        // to -1 and x = 100 to 1.
        identity()
        m00 = 2f / (right - left)
        m11 = 2f / (top - bottom)
        // The negation sends zNear to -1 and zFar to +1, as glOrtho does. Equal bounds on any axis
        // divide by zero and give infinite or NaN entries.
        m22 = -2f / (zFar - zNear)
        m03 = -(right + left) / (right - left)
        m13 = -(top + bottom) / (top - bottom)
        m23 = -(zFar + zNear) / (zFar - zNear)
        return this
    }

    /**
     * 逆行列を out（null なら新しい行列）に書いて返す。逆行列がないときは NoninvertibleTransformException。
     */
    fun invert(out: GMatrix44?): GMatrix44
    {
        // Laplace expansion by 2x2 minors of the top two and bottom two rows.
        val s0 = m00 * m11 - m10 * m01
        // s0 to s5 are 2x2 determinants of rows 0 and 1, and c0 to c5 are those of rows 2 and 3.
        // Every inverse entry below is built from these twelve, so no separate 3x3 cofactors are
        // needed.
        val s1 = m00 * m12 - m10 * m02
        val s2 = m00 * m13 - m10 * m03
        val s3 = m01 * m12 - m11 * m02
        val s4 = m01 * m13 - m11 * m03
        val s5 = m02 * m13 - m12 * m03
        val c5 = m22 * m33 - m32 * m23
        val c4 = m21 * m33 - m31 * m23
        val c3 = m21 * m32 - m31 * m22
        val c2 = m20 * m33 - m30 * m23
        val c1 = m20 * m32 - m30 * m22
        val c0 = m20 * m31 - m30 * m21
        // For example, translate(5, 0, 0) gives s0 = 1, c5 = 1 and every other product 0, so det =
        // 1, and r.m03 comes out as -5.
        val det = s0 * c5 - s1 * c4 + s2 * c3 + s3 * c2 - s4 * c1 + s5 * c0
        // A zero, NaN or infinite determinant throws instead of filling the result with infinite
        // or NaN entries.
        if (det == 0f || det.isNaN() || abs(det) == Float.POSITIVE_INFINITY)
        {
            throw NoninvertibleTransformException("Determinant is $det")
        }
        val inv = 1f / det
        // Results go into a fresh matrix, so out may be this: the fields read above stay valid
        // until set copies r at the end.
        val r = GMatrix44()
        r.m00 = (m11 * c5 - m12 * c4 + m13 * c3) * inv
        r.m01 = (-m01 * c5 + m02 * c4 - m03 * c3) * inv
        r.m02 = (m31 * s5 - m32 * s4 + m33 * s3) * inv
        r.m03 = (-m21 * s5 + m22 * s4 - m23 * s3) * inv

        r.m10 = (-m10 * c5 + m12 * c2 - m13 * c1) * inv
        r.m11 = (m00 * c5 - m02 * c2 + m03 * c1) * inv
        r.m12 = (-m30 * s5 + m32 * s2 - m33 * s1) * inv
        r.m13 = (m20 * s5 - m22 * s2 + m23 * s1) * inv

        r.m20 = (m10 * c4 - m11 * c2 + m13 * c0) * inv
        r.m21 = (-m00 * c4 + m01 * c2 - m03 * c0) * inv
        r.m22 = (m30 * s4 - m31 * s2 + m33 * s0) * inv
        r.m23 = (-m20 * s4 + m21 * s2 - m23 * s0) * inv

        r.m30 = (-m10 * c3 + m11 * c1 - m12 * c0) * inv
        r.m31 = (m00 * c3 - m01 * c1 + m02 * c0) * inv
        r.m32 = (-m30 * s3 + m31 * s1 - m32 * s0) * inv
        r.m33 = (m20 * s3 - m21 * s1 + m22 * s0) * inv
        return (out ?: GMatrix44()).set(r)
    }

    /** 逆行列（新しい行列）。逆行列がないときは NoninvertibleTransformException */
    fun inverse(): GMatrix44 = invert(null)

    /** 逆行列（新しい行列）。逆行列がないときは null */
    fun createInverse(): GMatrix44? =
        try
        {
            // Same computation as inverse; only the singular case differs, returning null instead
            // of throwing.
            invert(null)
        }
        catch (e: NoninvertibleTransformException)
        {
            null
        }

    override fun equals(other: Any?): Boolean
    {
        if (other !is GMatrix44)
        {
            return false
        }
        // The array content check compares floats by bit pattern, so NaN entries count as equal
        // while 0f and -0f differ. hashCode hashes the same array, which keeps it consistent with
        // equals.
        return toArray().contentEquals(other.toArray())
    }

    override fun hashCode(): Int = toArray().contentHashCode()

    // Printed row by row, starting m00, m01, m02, m03, which is the transpose of the toArray
    // order.
    override fun toString(): String =
        String.format("[%7.3f ,%7.3f ,%7.3f ,%7.3f]\n[%7.3f ,%7.3f ,%7.3f ,%7.3f]\n[%7.3f ,%7.3f ,%7.3f ,%7.3f]\n[%7.3f ,%7.3f ,%7.3f ,%7.3f]",
            m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33)

    companion object
    {
        /** 拡大行列 */
        fun scale(sx: Float, sy: Float, sz: Float): GMatrix44 = GMatrix44().apply {
            m00 = sx
            m11 = sy
            m22 = sz
        }

        /** 平行移動行列 */
        fun translate(tx: Float, ty: Float, tz: Float): GMatrix44 = GMatrix44().apply {
            // For example, translate(1, 2, 3) moves the point (0, 0, 0) to (1, 2, 3) as M p with w
            // = 1.
            m03 = tx
            m13 = ty
            m23 = tz
        }

        /** X軸回りの回転行列（ラジアン、右手系で反時計回り） */
        fun createRotationX(rad: Float): GMatrix44 = GMatrix44().apply {
            val c = cos(rad)
            val s = sin(rad)
            // For rad = π/2, c = 0 and s = 1, so (0, 1, 0) maps to (0, 0, 1): Y turns toward Z.
            m11 = c; m12 = -s
            m21 = s; m22 = c
        }

        /** Y軸回りの回転行列（ラジアン、右手系で反時計回り） */
        fun createRotationY(rad: Float): GMatrix44 = GMatrix44().apply {
            val c = cos(rad)
            val s = sin(rad)
            // The signs sit opposite to the X and Z forms because Z then X is the cyclic order
            // about Y. For rad = π/2, (0, 0, 1) maps to (1, 0, 0).
            m00 = c; m02 = s
            m20 = -s; m22 = c
        }

        /** Z軸回りの回転行列（ラジアン、右手系で反時計回り） */
        fun createRotationZ(rad: Float): GMatrix44 = GMatrix44().apply {
            val c = cos(rad)
            val s = sin(rad)
            // For rad = π/2, (1, 0, 0) maps to (0, 1, 0).
            m00 = c; m01 = -s
            m10 = s; m11 = c
        }
    }
}

/**
 * l × r を新しい行列で返す。点には r が先に、l が後に作用する。
 */
fun multiply(l: GMatrix44, r: GMatrix44): GMatrix44 = l.multiply(r)
