/*
 * Writes and reads 3D vectors in flat float arrays; only writeVector3 takes a stride, and the
 * other helpers assume packed triples or pairs.
 */
package com.telvifen.graphics3d.type

fun FloatArray.writeVector3(index: Int, v: GVector3, stride: Int = 3) {
    this[index * stride] = v.x
    this[index * stride + 1] = v.y
    this[index * stride + 2] = v.z
}

/**
 * The stride is fixed at 3, so index counts vertices.
 */
fun FloatArray.writeFloats3(index: Int, x: Float, y: Float, z: Float) {
    this[index * 3] = x
    this[index * 3 + 1] = y
    this[index * 3 + 2] = z
}

fun FloatArray.writeFloats2(index: Int, x: Float, y: Float) {
    this[index * 2] = x
    this[index * 2 + 1] = y
}

/**
 * Always reads packed triples, starting at float index*3.
 */
fun FloatArray.readVector3(index: Int, out: GVector3 = GVector3()): GVector3 = out.apply { set(this@readVector3[index * 3], this@readVector3[index * 3 + 1], this@readVector3[index * 3 + 2]) }
