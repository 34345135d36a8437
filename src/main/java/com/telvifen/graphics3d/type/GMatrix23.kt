/*
 * Holds a 2D affine transform as a 2x3 matrix whose third row is taken to be 0 0 1, stored in a
 * six-float array that the m properties index. translate, scale and rotate each multiply the
 * current matrix on the right, so the last call made is the first one applied to a point.
 * rotateAround and createScaleAt use this by placing the operation between translations to and
 * from a centre. transform maps points, invert returns a new matrix, and toMatrix44 widens the
 * matrix to 4x4.
 */
package com.telvifen.graphics3d.type

import app.text.Messages
import com.telvifen.inspector.HideInInspector
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CPoint
import com.telvifen.ui.event.CAction
import com.telvifen.util.DebugUtil
import com.telvifen.util.MathUtil
import java.awt.geom.NoninvertibleTransformException

/**
 * 同次座標版
 * sci[i][j] (i:1～2,j:1～3)
 *     | sci[1][1] ,sci[1][2] ,sci[1][3] |
 * sci=|                                 |
 *     | sci[2][1] ,sci[2][2] ,sci[2][3] |
 *     |   0      ,    0      ,    1     |
 * （3行目は切り捨て）
 */
//----------------------------------------
// matrix
//----------------------------------------
//行列
@SerializableClass
class GMatrix23
{

  // The array is in column order: indices 0 and 1 are the first column (m11, m21), 2 and 3 the
  // second (m12, m22), and 4 and 5 the translation (m13, m23); the initial values form the
  // identity.
  private val matrix = floatArrayOf(
      1.0f,
      0.0f,
      0.0f,
      1.0f,
      0.0f,
      0.0f
  )

  @HideInInspector
  var m11: Float
    get() = matrix[0]
    set(value)
    {
      matrix[0] = value
    }
  @HideInInspector
  var m21: Float
    get() = matrix[1]
    set(value)
    {
      matrix[1] = value
    }

  @HideInInspector
  var m12: Float
    get() = matrix[2]
    set(value) { matrix[2] = value}
  @HideInInspector
  var m22: Float
    get() = matrix[3]
    set(value)
    {
      matrix[3] = value
    }

  @HideInInspector
  var m13: Float
    get() = matrix[4]
    set(value)
    {
      matrix[4] = value
    }
  @HideInInspector
  var m23: Float
    get() = matrix[5]
    set(value)
    {
      matrix[5] = value
    }

  companion object
  {
    private val NOT_INITIALIZED = GMatrix23(0f, 0f, 0f, 0f, 0f, 0f)

    /** [center] を中心に [rad] だけ回す行列（[createRotationAt] と同じ） */
    fun rotation(rad: Float, center: GVector2): GMatrix23 = createRotationAt(rad, center)

    fun createRotationAt(rad: Float, center: GVector2): GMatrix23 {
      val m = GMatrix23()
      m.rotateAround(rad, center.x, center.y)
      return m
    }

    // Builds T(center)·S·T(-center), which scales points about center: with center (10,10) and
    // scale 2, the point (15,10) maps to (20,10).
    fun createScaleAt(scale: Float, center: GVector2): GMatrix23 {
      val m = GMatrix23()
      m.translate(center.x, center.y)
      m.scale(scale, scale)
      m.translate(-center.x, -center.y)
      return m
    }
  } //companion object

  //----------------------------------------
  // constructor
  //----------------------------------------
  constructor()

  // Arguments come row by row (m11, m12, m13, then m21, m22, m23), unlike the column order of the
  // backing array; invert passes its values in this order.
  private constructor(
      m11: Float,
      m12: Float,
      m13: Float,
      m21: Float,
      m22: Float,
      m23: Float)
  {
    this.m11 = m11
    this.m21 = m21

    this.m12 = m12
    this.m22 = m22

    this.m13 = m13
    this.m23 = m23
  }

  override fun toString(): String
  {
    return GMatrix23::class.java.simpleName
  }

  //----------------------------------------
  // Ｃｒｅａｔｅ
  //----------------------------------------
  /**
   * 単位行列を作る。
   */

  //変換行列の対角線上に１、残りの位置に０を設定する。
  fun reset() {
    m11 = 1.0f
    m21 = 0.0f

    m12 = 0.0f
    m22 = 1.0f

    m13 = 0.0f
    m23 = 0.0f
  }

  //--------------------------------------
  //  move / rotate /scale
  //--------------------------------------
  /**
   * 平行移動
   */

  //行列に移動変換を設定する。
  fun translate(x: Float, y: Float) {

    // The new translation is the current matrix applied to (x, y, 1), that is M·T(x, y): after
    // scale(2, 2) on the identity, translate(3, 0) sets m13 to 6.
    m13 = m11 * x + m12 * y + m13
    m23 = m21 * x + m22 * y + m23
  }

  fun translate(vec: GVector2) {
    translate(vec.x, vec.y)
  }

  /**
   * 拡大
   */
  fun scale(scaleX: Float, scaleY: Float)
  {
    // Multiplies the first column by scaleX and the second by scaleY (M·S); the translation column
    // is untouched, so on points the scale acts before any earlier translation.
    m11 *= scaleX
    m12 *= scaleY

    m21 *= scaleX
    m22 *= scaleY
  }

  /**
   * 回転(ラジアン)
   */

  //ラジアンに従って、行列に回転変換を設定する。
  //　a = cos, b = sin とおくと
  //
  //                 | a ,-b , 0 |  | m1 m2 m3 |
  //R(angle)=M(z)=   | b , a , 0 |  | m4 m5 m6 |
  //                 | 0 , 0 , 1 |  | m7 m8 m9 |
  //
  fun rotate(angle: Float) {

    val a = MathUtil.cos(angle)
    val b = MathUtil.sin(angle)

    // m1 and m2 are the new first column M·(a, b), and m4 and m5 are the new second column M·(-b,
    // a); all four are computed before any write because each one needs the old values.
    val m1 = m11 * a + m12 * b
    val m2 = m21 * a + m22 * b

    val m4 = m11 * -b + m12 * a
    val m5 = m21 * -b + m22 * a

    m11 = m1
    m12 = m4

    m21 = m2
    m22 = m5

  }

  //ラジアンに従い、指定位置を中心に行列を回転させる。
  // x,yは回転中心の位置
  fun rotateAround(angle: Float, x: Float, y: Float) {
    // With right multiplication, a point is first moved so the centre sits at the origin, then
    // rotated, then moved back.
    translate(x, y)
    rotate(angle)
    translate(-x, -y)
  }

  //--------------------------------------
  //  transform point/rect
  //--------------------------------------

  //ベクトル(出力)=行列×列ベクトル(入力)
  fun transform(vec: GVector2): GVector2 {
    return GVector2(
        (m11 * vec.x + m12 * vec.y + m13),
        (m21 * vec.x + m22 * vec.y + m23)
    )
  }

  fun transform(p: CPoint): GVector2
  {
    return GVector2(
        (m11 * p.x + m12 * p.y + m13),
        (m21 * p.x + m22 * p.y + m23)
    )
  }

  //矩形(入力)の左上と右下を変換後の座標にして送り出す。(回転は非対応)
  fun transformRect(r: GRectF): GRectF {
    val p0 = r.minXminY
    val p2 = r.maxXmaxY

    val p1_out = transform(p0)
    val p2_out = transform(p2)

    return GRectF(p1_out, p2_out)

  }

  //逆行列
  fun invert(): GMatrix23 {
    val det = m11 * m22 - m12 * m21

    // Math.abs on a Float returns a Float, and every nonzero float is larger than
    // Double.MIN_VALUE, so only a determinant of exactly zero throws; a NaN determinant fails the
    // comparison and does not throw.
    if (Math.abs(det) <= Double.MIN_VALUE) {
      throw NoninvertibleTransformException("Determinant is $det")
    }

    // Affine inverse: the 2x2 part is the adjugate divided by det, and the translation is -A⁻¹·t;
    // for example, a pure translate(5, 0) inverts to m13 = -5.
    return GMatrix23(
        (m22 / det),
        (-m12 / det),
        ((m12 * m23 - m22 * m13) / det),
        (-m21 / det),
        (m11 / det),
        ((m21 * m13 - m11 * m23) / det)
    )

  }

  fun dump(
      digit: Int,
      strTitle: String
  ) {
    val fmt = "[ %7.$digit" + "f  %7.$digit" + "f  %7.$digit" + "f ]"
    println(strTitle + String.format(
        fmt,
        m11,
        m12,
        m13
    ))
    println(strTitle + String.format(
        fmt,
        m21,
        m22,
        m23
    ))
  }

  override fun equals(other: Any?): Boolean
  {
    if ( other !is GMatrix23 )
    {
      return false
    }

    return m11 == other.m11
        && m21 == other.m21
        && m12 == other.m12
        && m22 == other.m22
        && m13 == other.m13
        && m23 == other.m23
  }


  fun toMatrix44(): GMatrix44
  {
    // Arguments are grouped in the same column order as the backing array; the z row and column
    // are set to identity, and the translation goes in the last group.
    return GMatrix44(
      m11,m21,0f,0f,
      m12,m22,0f,0f,
      0f,0f,1f,0f,
      m13,m23,0f,1f
    )
  }

  // developer mode only: action that resets this matrix to identity
  private val identity: CAction? =
      if (!DebugUtil.developerMode) null
      else CAction(Messages.identity("単位行列")).apply {
        setOnAction { this@GMatrix23.reset() }
      }

  /** 単位行列にする（[reset] と同じ） */
  fun setIdentity() = reset()
}
