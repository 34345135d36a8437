/*
 * Matrix and vector helpers for GMatrix44, whose fields read m<row><column>. transform treats the
 * vector as a point with an implied fourth component of 1, so m03, m13 and m23 act as a
 * translation; row 3 is never read and no perspective divide takes place. multiply returns a new
 * matrix holding this times r, reading both operands and writing only the result. With this
 * convention, transforming by a.multiply(b) gives the same point as transforming by b first and
 * then by a.
 */
package com.telvifen.graphics3d.type

fun GMatrix44.transform(other: GVector3): GVector3 = GVector3(
        x = this.m00 * other.x + this.m01 * other.y + this.m02 * other.z + this.m03,
        y = this.m10 * other.x + this.m11 * other.y + this.m12 * other.z + this.m13,
        z = this.m20 * other.x + this.m21 * other.y + this.m22 * other.z + this.m23)

/**
 * Two pure translations add: with this.m03 = 5 and r.m03 = 2, m03 becomes 1*2 + 0 + 0 + 5*1 = 7.
 */
fun GMatrix44.multiply(r: GMatrix44) = GMatrix44().apply {
    // Inside apply, a bare m00 means the new matrix, so every operand from the receiver must be
    // qualified with this@multiply.
    m00 = this@multiply.m00 * r.m00 + this@multiply.m01 * r.m10 + this@multiply.m02 * r.m20 + this@multiply.m03 * r.m30
    m01 = this@multiply.m00 * r.m01 + this@multiply.m01 * r.m11 + this@multiply.m02 * r.m21 + this@multiply.m03 * r.m31
    m02 = this@multiply.m00 * r.m02 + this@multiply.m01 * r.m12 + this@multiply.m02 * r.m22 + this@multiply.m03 * r.m32
    m03 = this@multiply.m00 * r.m03 + this@multiply.m01 * r.m13 + this@multiply.m02 * r.m23 + this@multiply.m03 * r.m33
    m10 = this@multiply.m10 * r.m00 + this@multiply.m11 * r.m10 + this@multiply.m12 * r.m20 + this@multiply.m13 * r.m30
    m11 = this@multiply.m10 * r.m01 + this@multiply.m11 * r.m11 + this@multiply.m12 * r.m21 + this@multiply.m13 * r.m31
    m12 = this@multiply.m10 * r.m02 + this@multiply.m11 * r.m12 + this@multiply.m12 * r.m22 + this@multiply.m13 * r.m32
    m13 = this@multiply.m10 * r.m03 + this@multiply.m11 * r.m13 + this@multiply.m12 * r.m23 + this@multiply.m13 * r.m33
    m20 = this@multiply.m20 * r.m00 + this@multiply.m21 * r.m10 + this@multiply.m22 * r.m20 + this@multiply.m23 * r.m30
    m21 = this@multiply.m20 * r.m01 + this@multiply.m21 * r.m11 + this@multiply.m22 * r.m21 + this@multiply.m23 * r.m31
    m22 = this@multiply.m20 * r.m02 + this@multiply.m21 * r.m12 + this@multiply.m22 * r.m22 + this@multiply.m23 * r.m32
    m23 = this@multiply.m20 * r.m03 + this@multiply.m21 * r.m13 + this@multiply.m22 * r.m23 + this@multiply.m23 * r.m33
    m30 = this@multiply.m30 * r.m00 + this@multiply.m31 * r.m10 + this@multiply.m32 * r.m20 + this@multiply.m33 * r.m30
    m31 = this@multiply.m30 * r.m01 + this@multiply.m31 * r.m11 + this@multiply.m32 * r.m21 + this@multiply.m33 * r.m31
    m32 = this@multiply.m30 * r.m02 + this@multiply.m31 * r.m12 + this@multiply.m32 * r.m22 + this@multiply.m33 * r.m32
    m33 = this@multiply.m30 * r.m03 + this@multiply.m31 * r.m13 + this@multiply.m32 * r.m23 + this@multiply.m33 * r.m33
}
