/*
 * Stores an entity's position, Euler angles in degrees and scale as mutable vectors, plus an
 * optional 2D affine, and builds matrices from them on every read. localToParentMatrix multiplies
 * translation, rotation, scale and the affine in that order. localToWorldMatrix walks up the
 * parent entities to the root and multiplies each parent's local matrix on the left. setAffine
 * resets position, rotation and scale, so the affine alone, placed at depth z, gives the XY
 * transform.
 */
package com.telvifen.graphics3d.component

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.type.GMatrix44
import com.telvifen.graphics3d.type.GVector3
import com.telvifen.type.CAffine
import java.awt.geom.AffineTransform
import kotlin.math.cos
import kotlin.math.sin

/**
 * エンティティの位置・回転（度、X→Y→Zの順に適用）・拡大率。
 *
 * 親に対する変換は T(position) * Rz * Ry * Rx * S(scale) * A で、A は [setAffine] で与えた2Dアフィン
 * （未設定なら単位行列）。
 */
class GTransform() : IGComponent, ICopyable {

    constructor(src: GTransform) : this() {
        set(src)
    }

    override var entity: GEntity? = null
        private set

    override fun internal_setEntity(entity: GEntity?) {
        this.entity = entity
    }

    /**
     * The vectors are val and are mutated in place; JvmName renames the generated getters so they
     * do not clash with the explicit getPosition and getEulerAngles below.
     */
    @get:JvmName("position_")
    val position = GVector3(0f, 0f, 0f)

    /** 回転（度） */
    @get:JvmName("eulerAngles_")
    val eulerAngles = GVector3(0f, 0f, 0f)

    @get:JvmName("scale_")
    val scale = GVector3(1f, 1f, 1f)

    /**
     * Null means there is no affine factor, and the matrix step for it is skipped.
     */
    private var affine: CAffine? = null

    fun getPosition(): GVector3 = position

    fun getEulerAngles(): GVector3 = eulerAngles

    /** 値を写す（所有エンティティは変えない） */
    fun set(src: GTransform) {
        position.set(src.position)
        eulerAngles.set(src.eulerAngles)
        scale.set(src.scale)
        // A null source affine clears this one.
        affine = src.affine?.let { CAffine(it) }
    }

    fun copy(): GTransform = GTransform(this)

    /**
     * 2Dアフィンで置き換える。位置は (0, 0, z)、回転なし、拡大率1になる。
     */
    fun setAffine(a: AffineTransform, z: Float) {
        affine = CAffine(a)
        position.set(0f, 0f, z)
        eulerAngles.set(0f, 0f, 0f)
        scale.set(1f, 1f, 1f)
    }

    /** 親の座標系への変換行列（毎回計算する） */
    val localToParentMatrix: GMatrix44
        get() {
            // Each later factor is multiplied on the right, so it reaches a point first. For
            // example, with position (5,0,0) and scale x 2, the point (1,0,0) scales to (2,0,0)
            // and then moves to (7,0,0).
            var m = GMatrix44().apply {
                m03 = position.x
                m13 = position.y
                m23 = position.z
            }
            m = mul(m, rotation(toRad(eulerAngles.x), toRad(eulerAngles.y), toRad(eulerAngles.z)))
            m = mul(m, GMatrix44().apply {
                m00 = scale.x
                m11 = scale.y
                m22 = scale.z
            })
            val a = affine
            if (a != null) {
                // Only the XY 2x2 block and the X/Y translation entries are filled, so z passes
                // through this factor.
                m = mul(m, GMatrix44().apply {
                    m00 = a.scaleX.toFloat()
                    m10 = a.shearY.toFloat()
                    m01 = a.shearX.toFloat()
                    m11 = a.scaleY.toFloat()
                    m03 = a.translateX.toFloat()
                    m13 = a.translateY.toFloat()
                })
            }
            return m
        }

    /** 親に対する変換のXY平面の成分 */
    val localToParentAffine: CAffine
        get() {
            val m = localToParentMatrix
            // Reads back the XY block and translation and drops any z terms; the CAffine arguments
            // are m00, m10, m01, m11, m03, m13.
            return CAffine(m.m00.toDouble(), m.m10.toDouble(), m.m01.toDouble(), m.m11.toDouble(), m.m03.toDouble(), m.m13.toDouble())
        }

    /** ワールド座標への変換行列。親エンティティの変換を根まで掛ける */
    val localToWorldMatrix: GMatrix44
        get() {
            var m = localToParentMatrix
            var parent = entity?.parentEntity
            while (parent != null) {
                // The parent goes on the left, so the child's local transform applies first and
                // then each ancestor's, outward to the root.
                m = mul(parent.transform.localToParentMatrix, m)
                parent = parent.parentEntity
            }
            return m
        }

    /**
     * param is ignored, so the result is the same as copy().
     */
    override fun deepCopy(param: CopyParam): GTransform = copy()

    /**
     * A source that is not a GTransform is ignored.
     */
    override fun reinit(source: ICopyable, param: CopyParam) {
        (source as? GTransform)?.let { set(it) }
    }

    override fun toString(): String = "GTransform(pos=$position, rot=$eulerAngles, scale=$scale)"

    companion object {
        private val IDENTITY = GTransform()

        /** 単位変換（共有。書き換えずに copy して使う） */
        fun identity(): GTransform = IDENTITY

        /** 既定値のキーなどに使う共有の単位変換 */
        fun defaultTransform(): GTransform = IDENTITY

        fun createDefault(): GTransform = GTransform()

        private fun toRad(deg: Float): Float = Math.toRadians(deg.toDouble()).toFloat()

        /** l * r */
        fun mul(l: GMatrix44, r: GMatrix44): GMatrix44 {
            // The arrays are indexed as column-major, with entry (row, col) at col*4+row; the
            // write-back below follows the same layout, for example c[1] goes to m10.
            val a = l.toArray(FloatArray(16))
            val b = r.toArray(FloatArray(16))
            val c = FloatArray(16)
            for (col in 0..3) {
                for (row in 0..3) {
                    var sum = 0f
                    for (k in 0..3) {
                        sum += a[k * 4 + row] * b[col * 4 + k]
                    }
                    c[col * 4 + row] = sum
                }
            }
            return GMatrix44().apply {
                m00 = c[0]; m10 = c[1]; m20 = c[2]; m30 = c[3]
                m01 = c[4]; m11 = c[5]; m21 = c[6]; m31 = c[7]
                m02 = c[8]; m12 = c[9]; m22 = c[10]; m32 = c[11]
                m03 = c[12]; m13 = c[13]; m23 = c[14]; m33 = c[15]
            }
        }

        private fun rotation(rx: Float, ry: Float, rz: Float): GMatrix44 {
            val x = GMatrix44().apply {
                m11 = cos(rx); m12 = -sin(rx)
                m21 = sin(rx); m22 = cos(rx)
            }
            val y = GMatrix44().apply {
                m00 = cos(ry); m02 = sin(ry)
                m20 = -sin(ry); m22 = cos(ry)
            }
            val z = GMatrix44().apply {
                m00 = cos(rz); m01 = -sin(rz)
                m10 = sin(rz); m11 = cos(rz)
            }
            // Each factor is a right-handed rotation; for example, Rz at 90 degrees maps (1,0,0)
            // to (0,1,0).
            return mul(z, mul(y, x))
        }
    }
}
