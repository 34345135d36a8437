/*
 * Point-to-segment geometry on GVector2.
 */
package com.telvifen.util

import com.telvifen.graphics3d.type.GVector2

/**
 * 折れ線の点と線分の幾何計算。
 */
object PolylineSimplifier
{
    val instance get() = this

    /**
     * 線分 ab 上で p に最も近い点（新しいインスタンス）。a と b が同じ点なら a。
     */
    fun closestPointOnSegment(p: GVector2, a: GVector2, b: GVector2): GVector2
    {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val lenSq = dx * dx + dy * dy
        // A zero-length segment would divide by zero below, so a copy of a is returned.
        if (lenSq == 0f)
        {
            return GVector2(a)
        }
        // t is the projection of p onto ab as a fraction of its length, clamped to the segment;
        // a=(0,0), b=(4,0), p=(6,3) gives t=1.5, which is clamped to 1 and yields (4,0).
        val t = (((p.x - a.x) * dx + (p.y - a.y) * dy) / lenSq).coerceIn(0f, 1f)
        return GVector2(a.x + dx * t, a.y + dy * t)
    }

    /**
     * p から線分 ab までの距離。垂線の足が線分上にあればその垂線の長さ、外れれば近い端点までの距離。
     */
    fun perpendicularDistance(p: GVector2, a: GVector2, b: GVector2): Float =
        closestPointOnSegment(p, a, b).distance(p)
}
