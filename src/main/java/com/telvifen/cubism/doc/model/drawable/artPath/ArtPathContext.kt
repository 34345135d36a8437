package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.doc.model.drawable.artPath.Line.LineParams
import com.telvifen.cubism.doc.model.drawable.artPath.Line.PathOutput
import com.telvifen.cubism.doc.model.drawable.artPath.Line.builder.LineBuilder
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CColor

/**
 * 描いている途中の線（点と太さの並び）。アートパスのツールが、ドラッグした軌跡を集めるのに使う。
 */
class ArtPathContext {

    private val points = ArrayList<GVector2>()
    private val widths = ArrayList<Float>()

    /** 点 [p] を太さ [width] で加える */
    fun addPoint(p: GVector2, width: Float) {
        points.add(GVector2(p))
        widths.add(width)
    }

    fun getPoints(): ArrayList<GVector2> = points

    fun clear() {
        points.clear()
        widths.clear()
    }

    /** 点を曲線で結び、点の間をそれぞれ [divisions]+1 に分けた線 */
    fun subdivide(divisions: Int): PathOutput = LineBuilder.build(
        LineParams(
            LineAlgorithm.SNS,
            ArrayList(points), ArrayList(widths),
            ArrayList(points.map { CColor(0f, 0f, 0f, 1f) }), ArrayList(points.map { 1f }), ArrayList(points.map { false }),
            divisions, false
        )
    )
}
