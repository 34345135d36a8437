/*
 * Collects the points and widths of a stroke as it is drawn, keeping the two lists in step index
 * by index, and resamples the stroke through PolylineInterpolator.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.doc.model.drawable.artPath.Line.PathOutput
import com.telvifen.cubism.doc.model.drawable.artPath.Line.util.PolylineInterpolator
import com.telvifen.graphics3d.type.GVector2

/**
 * 描いている途中の線（点と太さの並び）。アートパスのツールが、ドラッグした軌跡を集めるのに使う。
 */
class ArtPathContext {

    private val points = ArrayList<GVector2>()
    private val widths = ArrayList<Float>()

    /** 点 [p] を太さ [width] で加える */
    fun addPoint(p: GVector2, width: Float) {
        // Stores a new vector built from p rather than p itself.
        points.add(GVector2(p))
        widths.add(width)
    }

    /**
     * Returns the stored list itself, so a caller that changes it also changes the stroke.
     */
    fun getPoints(): ArrayList<GVector2> = points

    fun clear() {
        points.clear()
        widths.clear()
    }

    /** 点を結ぶ折れ線を、全長に沿って等しい長さの [divisions] 区間に分けた線（[divisions]+1 点） */
    fun subdivide(divisions: Int): PathOutput = PathOutput().also { out ->
        val rates = PolylineInterpolator.calcParameters(points)
        // i runs over 0..divisions inclusive, so divisions = 4 samples at 0, 0.25, 0.5, 0.75 and
        // 1, giving five points.
        for (i in 0..divisions) out.points.add(PolylineInterpolator.pointAt(points, rates, i.toFloat() / divisions))
    }
}
