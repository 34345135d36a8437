package com.telvifen.cubism.doc.model.drawable.artPath.Line.builder

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.util.PolylineSimplifier

object SegmentFinder {

    //Finds the segment [i, i+1] nearest to the point, with its distance
    fun nearestSegment(polyline: List<GVector2>, boundToNearest: GVector2): Pair<Int, Float> {
        // Sentinel larger than any expected distance. If the polyline has fewer than two points,
        // (0, sentinel) is returned.
        var minDist = 10000000f
        var minId = 0
        (0 until polyline.size - 1).forEach { i ->
            val dist = PolylineSimplifier.perpendicularDistance(boundToNearest, polyline[i], polyline[i + 1])
            if (dist < minDist) {
                minId = i
                minDist = dist
            }
        }
        return minId to minDist
    }

    //Position of the first item >= index, and whether it equals index
    //Returns null when nothing is found
    fun findIndexBound(array: MutableList<Int>, index: Int): Pair<Int, Boolean>? {
        // Assumes array is sorted ascending, since it stops at the first item above index.
        array.forEachIndexed { exactNum, item->
            if (item == index) {
                return exactNum to true
            } else if (item > index) {
                return exactNum to false
            }
        }
        return null
    }

    /**
     * Gives times values starting at 0, e.g. n=3, times=4 gives 0, 3, 6, 9.
     */
    fun multiplesOf(n: Int, times: Int): MutableList<Int> {
        val out = ArrayList<Int>()
        for (i in 0 until times) {
            out.add(i * n)
        }
        return out
    }

}
