/*
 * Mutable four-float vector that also serves as an RGBA colour: r, g, b and a read and write x, y,
 * z and w. Each alias exists both as a property and as explicit getR/setR-style functions. The
 * property accessors are therefore renamed with JvmName, so that their JVM signatures do not clash
 * with those functions.
 */
package com.telvifen.graphics3d.type

import com.telvifen.inspector.HideInInspector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass

@SerializableClass
class GVector4
{
  //----------------------------------------
  // property
  //----------------------------------------
  var x: Float = 0.toFloat()
  var y: Float = 0.toFloat()
  var z: Float = 0.toFloat()
  var w: Float = 0.toFloat()

  //----------------------------------------
  // constructor
  //----------------------------------------
  constructor()

  constructor(v: GVector4)
  {
    x = v.x
    y = v.y
    z = v.z
    w = v.w
  }

  @JvmOverloads
  constructor(
      x: Float,
      y: Float,
      z: Float,
      w: Float)
  {
    this.x = x
    this.y = y
    this.z = z
    this.w = w
  }

  fun set(v: GVector4)
  {
    x = v.x
    y = v.y
    z = v.z
    w = v.w
  }

  fun set(
      x: Float,
      y: Float,
      z: Float,
      w: Float)
  {
    this.x = x
    this.y = y
    this.z = z
    this.w = w
  }

  fun set(
      index: Int,
      value: Float)
  {
    // Indices other than 0 to 3 match no branch of the when and change nothing.
    when(index)
    {
      0 -> x = value
      1 -> y = value
      2 -> z = value
      3 -> w = value
    }
  }

  fun clamp(
      minValue: Float,
      maxValue: Float)
  {
    // coerceIn throws IllegalArgumentException when minValue exceeds maxValue; otherwise each
    // component is limited to the range.
    x = x.coerceIn(minValue, maxValue)
    y = y.coerceIn(minValue, maxValue)
    z = z.coerceIn(minValue, maxValue)
    w = w.coerceIn(minValue, maxValue)
  }

  /*
   * companion object
   */
  companion object {}



  override fun equals(v: Any?): Boolean
  {
    if ( v !is GVector4 )
    {
      return false
    }

    // Uses IEEE float equality on all four components, so a vector with a NaN component never
    // equals itself.
    return (x == v.x
            && y == v.y
            && z == v.z
            && w == v.w)
  }

  //----------------------------------------
  // utility
  //----------------------------------------

  @HideInInspector
  @DontSerialize
  var r: Float
    // Renamed so that it does not take the JVM name getR, which the function below declares.
    @JvmName("rValue") get() = x
    @JvmName("rValue") set(v)
    {
      x = v
    }

  // Returns the same value as the r property, reachable from Java under the name getR.
  fun getR(): Float = x

  fun setR(v: Float)
  {
    x = v
  }

  @HideInInspector
  @DontSerialize
  var g: Float
    @JvmName("gValue") get() = y
    @JvmName("gValue") set(v)
    {
      y = v
    }

  fun getG(): Float = y

  fun setG(v: Float)
  {
    y = v
  }

  @HideInInspector
  @DontSerialize
  var b: Float
    @JvmName("bValue") get() = z
    @JvmName("bValue") set(v)
    {
      z = v
    }

  fun getB(): Float = z

  fun setB(v: Float)
  {
    z = v
  }

  @HideInInspector
  @DontSerialize
  var a: Float
    @JvmName("aValue") get() = w
    @JvmName("aValue") set(v)
    {
      w = v
    }

  fun getA(): Float = w

  fun setA(v: Float)
  {
    w = v
  }

  override fun toString(): String
  {
    val fmt = "[%7.3f ,%7.3f ,%7.3f ,%7.3f]"
    return String.format(
        fmt,
        x,
        y,
        z,
        w
    )
  }

}
