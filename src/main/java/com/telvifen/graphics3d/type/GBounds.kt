/*
 * Axis-aligned box kept as min and max corners. It can start at zero, be built from a flat vertex
 * array, or take a rectangle's XY range. contains and toRect use only X and Y, so the Z range
 * affects neither.
 */
package com.telvifen.graphics3d.type

import com.telvifen.serialize.SerializableClass
import com.telvifen.util.MathUtil

/**
 * AABBを表すクラス。
 *
 */
/**
 * 初期状態ではmin,maxとも0の状態になっている。
 */
@SerializableClass
class GBounds {
    /**
     * The corner vectors are mutable, and setFromRect writes their fields in place.
     */
    val min = GVector3()
    val max = GVector3()

    constructor()

    /**
     * 頂点リストの外接矩形を保持するインスタンスを生成する。
     *
     * @param verts 頂点データのfloat配列
     * @param ofs   頂点データ一つ辺りのfloatの要素数。2の場合はXYのみ、それ以外はXYZとみなす。
     */
    constructor(verts: FloatArray, ofs: Int) {
        // Integer division drops trailing floats that do not fill a whole vertex; e.g. 7 floats
        // with ofs 3 gives 2 vertices.
        val size = verts.size / ofs


        // Starting from the extremes lets the first vertex set both limits. With no vertices, min
        // stays at MAX_VALUE and max at -MAX_VALUE.
        var minX = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE

        var minY = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE

        var minZ = Float.MAX_VALUE
        var maxZ = -Float.MAX_VALUE

        when (ofs) {
            2 -> {
                var x: Float
                var y: Float
                for (i in 0 until size) {
                    x = verts[2 * i]
                    y = verts[2 * i + 1]

                    if (x < minX) {
                        minX = x
                    }
                    if (x > maxX) {
                        maxX = x
                    }
                    if (y < minY) {
                        minY = y
                    }
                    if (y > maxY) {
                        maxY = y
                    }
                }
                // Two-component input gets a flat Z range at 0.
                minZ = 0f
                maxZ = 0f
            }

            else -> {
                var x: Float
                var y: Float
                var z: Float
                // Every other ofs value reads packed XYZ triples starting at index 3*i.
                for (i in 0 until size) {
                    x = verts[3 * i]
                    y = verts[3 * i + 1]
                    z = verts[3 * i + 2]

                    if (x < minX) {
                        minX = x
                    }
                    if (x > maxX) {
                        maxX = x
                    }
                    if (y < minY) {
                        minY = y
                    }
                    if (y > maxY) {
                        maxY = y
                    }
                    if (z < minZ) {
                        minZ = z
                    }
                    if (z > maxZ) {
                        maxZ = z
                    }
                }
            }
        }

        min.set(minX, minY, minZ)
        max.set(maxX, maxY, maxZ)
    }


    /**
     * Only X and Y are changed; Z keeps its previous values.
     */
    fun setFromRect(rect: GRectF) {
        min.x = rect.minX
        max.x = rect.maxX

        min.y = rect.minY
        max.y = rect.maxY
    }


    /**
     * geometry 処理用にゼロサイズのboundsも範囲を持っているものとみなす。
     *
     */
    fun contains(point: GVector2, tolerance: Float = MathUtil.EPSILON): Boolean {
        // Strict comparisons widened by tolerance let a zero-size box contain its own point; e.g.
        // min = max = (1,1) contains (1,1) because 1-eps < 1 < 1+eps.
        return (min.x - tolerance < point.x && point.x < max.x + tolerance
                && min.y - tolerance < point.y && point.y < max.y + tolerance)
    }

    /**
     * The rectangle starts at min, with the extents as width and height; e.g. min (1,2) and max
     * (4,6) give 1, 2, 3, 4.
     */
    fun toRect(): GRectF {
        return GRectF(
            min.x,
            min.y,
            max.x - min.x,
            max.y - min.y)
    }


    override fun toString(): String {
        return "Bounds : min:$min / max:$max"
    }
}
