/*
 * Wraps java.awt.geom.AffineTransform for GVector2 points, the copy protocol and the XML archive.
 * The matrix lives in the superclass, so serialize writes its six values under "matrix". XmlReader
 * calls deserialize after any reflected fields are set, and deserialize restores the six values
 * with setTransform.
 */
package com.telvifen.type

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.graphics3d.type.GTransform2
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.IXmlSerializable
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import jp.telvifen.type_editor.LDTransform
import org.jdom.Element
import java.awt.geom.AffineTransform
import java.awt.geom.NoninvertibleTransformException
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * 2次元アフィン変換。java.awt.geom.AffineTransform に GVector2 の変換と deep copy を加えたもの。
 */
@SerializableClass
class CAffine : AffineTransform, ICopyable, IXmlSerializable
{
    /** 恒等変換 */
    constructor() : super()

    /** 行列の値は AffineTransform のものなので、自分で書く */
    override fun serialize(self: Element, writer: XmlWriter) {
        // getMatrix fills the array in the order m00, m10, m01, m11, m02, m12, and the
        // AffineTransform(double[]) constructor reads it back in the same order.
        writer.writeObject(self, "matrix", DoubleArray(6).also { getMatrix(it) })
    }

    override fun deserialize(self: Element, reader: XmlReader) {
        // A missing "matrix" leaves the values the instance was made with.
        reader.readObject<DoubleArray>(self, "matrix")?.let { setTransform(AffineTransform(it)) }
    }

    constructor(t: AffineTransform) : super(t)

    // Arguments go column by column as in AffineTransform: CAffine(1.0, 0.0, 0.0, 1.0, 5.0, 7.0)
    // moves points by (5, 7).
    constructor(m00: Double, m10: Double, m01: Double, m11: Double, m02: Double, m12: Double) : super(m00, m10, m01, m11, m02, m12)

    /** x 軸の回転角（ラジアン）。拡大縮小の比によらず、変換後の x 軸の向き */
    val rotationRad: Float
        get() = atan2(shearY, scaleX).toFloat()

    /** 点 src を変換して ret に書いて返す */
    @JvmOverloads
    fun transform(src: GVector2, ret: GVector2 = GVector2()): GVector2
    {
        // Both coordinates are read before ret is written, so src and ret may be one vector. A
        // scale of 2 plus a shift of (1, 0) maps (3, 4) to (7, 8).
        val x = src.x.toDouble()
        val y = src.y.toDouble()
        ret.x = (scaleX * x + shearX * y + translateX).toFloat()
        ret.y = (shearY * x + scaleY * y + translateY).toFloat()
        return ret
    }

    /** 点 p を変換した新しい点 */
    fun transformPoint(p: GVector2): GVector2 = transform(p, GVector2())

    /** 逆変換。逆がないときは NoninvertibleTransformException */
    @Throws(NoninvertibleTransformException::class)
    override fun createInverse(): CAffine = CAffine(super.createInverse())

    /**
     * 逆変換。大きさ0に潰れていて逆がないときは null。
     */
    fun createInverseSafeSize(): CAffine?
    {
        // A zero, NaN or infinite determinant gives null without trying createInverse; the catch
        // also turns any remaining rejection into null.
        val det = determinant
        if (det == 0.0 || det.isNaN() || det.isInfinite())
        {
            return null
        }
        return try
        {
            createInverse()
        }
        catch (e: NoninvertibleTransformException)
        {
            null
        }
    }

    fun toLDAffineTransform(): LDTransform = LDTransform(this)

    /** 平行移動・回転・拡大率に分解する（回転の後に拡大する変換として。裏返しは y の拡大率の符号に出る） */
    fun toGTransform2(): GTransform2
    {
        // sx is the length of the transformed x axis, and sy = determinant / sx keeps the sign, so
        // a flip gives a negative y scale. For m00=0, m10=2, m01=-3, m11=0 this gives sx 2, sy 3
        // and an angle of 90 degrees.
        val sx = hypot(scaleX, shearY)
        val sy = if (sx == 0.0) hypot(shearX, scaleY) else determinant / sx
        return GTransform2(
            GVector2(translateX.toFloat(), translateY.toFloat()),
            Math.toDegrees(atan2(shearY, scaleX)).toFloat(),
            GVector2(sx.toFloat(), sy.toFloat()))
    }

    override fun deepCopy(param: CopyParam): CAffine = CAffine(this)

    override fun reinit(source: ICopyable, param: CopyParam)
    {
        // Any AffineTransform is a valid source, not only a CAffine; other types throw
        // IllegalStateException.
        val src = source as? AffineTransform
            ?: throw IllegalStateException("reinit type mismatch : $source")
        setTransform(src)
    }

    override fun clone(): Any = CAffine(this)

    companion object
    {
        // defaultInstance returns this same mutable object on every call.
        private val DEFAULT = CAffine()

        /**
         * 共有の恒等変換（「まだ設定されていない」目印にも使う）。書き換えないこと。
         */
        fun defaultInstance(): CAffine = DEFAULT

        /** 拡大縮小の変換 */
        fun createScale(sx: Float, sy: Float): CAffine = CAffine().apply { setToScale(sx.toDouble(), sy.toDouble()) }

        fun createScale(sx: Double, sy: Double): CAffine = CAffine().apply { setToScale(sx, sy) }

        /** 拡大縮小の変換 */
        fun scale(sx: Float, sy: Float): CAffine = createScale(sx, sy)
    }
}
