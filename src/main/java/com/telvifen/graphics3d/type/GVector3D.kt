/*
 * Mutable 3D vector of doubles with in-place and copying arithmetic, a dot product and formatted
 * debug output. Operators without Assign return new vectors, while the Assign forms, set, zero and
 * normalize change this one. deepCopy creates a zero vector and fills it through reinit.
 */
package com.telvifen.graphics3d.type

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.inspector.DoubleDef
import com.telvifen.serialize.SerializableClass
import com.telvifen.util.log.AppLogger

@SerializableClass
@Suppress("unused")
class GVector3D : ICopyable
{
  @DoubleDef(order = 100)
  var x: Double = 0.toDouble()

  @DoubleDef(order = 150)
  var y: Double = 0.toDouble()

  @DoubleDef(order = 200)
  var z: Double = 0.toDouble()
  //----------------------------------------
  // constructor
  //----------------------------------------
  constructor()

  constructor(v: GVector3D)
  {
    x = v.x
    y = v.y
    z = v.z
  }

  @JvmOverloads
  constructor(
      vx: Double,
      vy: Double,
      vz: Double
  )
  {
    x = vx
    y = vy
    z = vz
  }

  // Because this is an indexed-set operator, it also lets v[a, b] = c assign x = a, y = b and z =
  // c.
  operator fun set(vx: Double, vy: Double, vz: Double)
  {
    x = vx
    y = vy
    z = vz
  }

  override fun equals(v: Any?): Boolean
  {
    return if(v is GVector3D)
    {
      x == v.x && y == v.y && z == v.z
    }
    else
    {
      false
    }
  }

  /*
   * ICopyable interface
   */
  override fun deepCopy(param: CopyParam): GVector3D
  {
    val d = GVector3D()
    d.reinit(this, param)
    return d
  }

  // param is not read; a source of any other type throws IllegalStateException.
  override fun reinit(copyable: ICopyable, param: CopyParam)
  {
    val src = copyable as? GVector3D
        ?: throw IllegalStateException("reinit type mismatch : $copyable")

    x = src.x
    y = src.y
    z = src.z
  }


  /*
   * companion object
   */
  companion object

  fun zero()
  {
    x = 0.0
    y = 0.0
    z = 0.0
  }

  fun normalize()
  {
    val d = x * x + y * y + z * z
    // A zero-length vector is left as it is, which avoids dividing by zero; 1.0f / sqrt yields a
    // Double, so (3,4,0) becomes (0.6,0.8,0).
    if (d > 0.0)
    {
      val inv = 1.0f / Math.sqrt(d)
      x *= inv
      y *= inv
      z *= inv
    }
  }

  fun normalize_new(): GVector3D
  {
    val d = x * x + y * y + z * z
    if (d > 0.0)
    {
      val inv = 1.0f / Math.sqrt(d)
      return GVector3D(x * inv, y * inv, z * inv)
    }
    // A zero-length vector gives a new zero vector instead of a divided one.
    return GVector3D()
  }

  /*
   * operator function
   */
  operator fun unaryMinus(): GVector3D
  {
    return GVector3D(-x, -y, -z)
  }

  operator fun plus(v: GVector3D): GVector3D
  {
    return GVector3D(x + v.x, y + v.y, z + v.z)
  }

  operator fun minus(v: GVector3D): GVector3D
  {
    return GVector3D(x - v.x, y - v.y, z - v.z)
  }

  operator fun times(d: Double): GVector3D
  {
    return GVector3D(d * x, d * y, d * z)
  }

  operator fun div(d: Double): GVector3D
  {
    // A d of 0.0 makes inv infinite, so nonzero components become infinite and zero components
    // become NaN.
    val inv = 1.0f / d

    return GVector3D(inv * x, inv * y, inv * z)
  }

  operator fun plusAssign(v: GVector3D)
  {
    x += v.x
    y += v.y
    z += v.z
  }

  operator fun minusAssign(v: GVector3D)
  {
    x -= v.x
    y -= v.y
    z -= v.z
  }

  operator fun timesAssign(d: Double)
  {
    x *= d
    y *= d
    z *= d
  }

  operator fun divAssign(d: Double)
  {
    val inv = 1.0f / d

    x *= inv
    y *= inv
    z *= inv
  }

  // Dot product, giving the same result as dotProduct.
  operator fun times(v: GVector3D): Double
  {
    return x * v.x + y * v.y + z * v.z
  }

  /**
   * length を取得する
   */
  fun length(): Double
  {
    var d = x * x + y * y + z * z

    d = Math.sqrt(d)

    return d
  }

  /*
   * Public function (non-static)
   */
  infix fun dotProduct(v2: GVector3D): Double
  {
    return x * v2.x + y * v2.y + z * v2.z
  }

  /**
   * x, y, z の値・長さをフォーマットして出力するデバッグ用関数
   */
  fun dump(
      title: String,
      newline: Boolean = true,
      keta: Int = 3)
  {
    val strPrint = toString(title, newline, keta)

    print(strPrint)
  }

  fun dump_Log(
      title: String,
      newline: Boolean = true,
      keta: Int = 3)
  {
    AppLogger.info(toString(title, newline, keta))
  }

  fun toString(
      title: String,
      newline: Boolean = true,
      keta: Int = 3
  ): String
  {
    val strReturn: String
    // A keta of 3 uses a fixed format that labels the length; other values are clamped to 0..5 and
    // take the two-pass path below.
    if (keta == 3)
    {
      val fmt = "%s{%7.3f ,%7.3f ,%7.3f }(len=%7.3f)%s"
      strReturn = String.format(
          fmt,
          title,
          x,
          y,
          z,
          length(),
          if (newline) "\n" else ""
      )
    }
    else
    {
      val digits = when
      {
        keta < 0 -> 0
        keta > 5 -> 5
        else     -> keta
      }

      // 桁数・長さ・改行を埋め込んだ書式を作ってから、タイトルと x, y, z を埋める
      val fmt = String.format(
          "%%s{%%7.%df,%%7.%df,%%7.%df %7.3f }%s",
          digits,
          digits,
          digits,
          length(),
          if (newline) "\n" else ""
      )
      // With keta 2 and a length of 1, the first pass gives the format %s{%7.2f,%7.2f,%7.2f
      // 1.000 }, so this pass only fills in the title and the components.
      strReturn = String.format(
          fmt,
          title,
          x,
          y,
          z
      )
    }
    return strReturn
  }

  override fun toString(): String
  {
    // Uses a fixed three decimals and shows no length, unlike the titled toString.
    val fmt = "[%7.3f ,%7.3f ,%7.3f]"
    return String.format(fmt, x, y, z)
  }


}
