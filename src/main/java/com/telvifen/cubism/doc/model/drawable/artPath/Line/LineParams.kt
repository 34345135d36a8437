/*
 * Collects the inputs for building a line: control points with per-point width, colour, alpha and
 * corner flag, the curve algorithm, the sample count, closure, style, texture layout, brush and
 * curve type. The accessors return the lists passed to the constructor, except pointFloatColors,
 * which builds a new list on each call.
 */
package com.telvifen.cubism.doc.model.drawable.artPath.Line

import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathDrawingCurveType
import com.telvifen.cubism.doc.model.drawable.artPath.LineAlgorithm
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CColor
import com.telvifen.type.CFloatColor

/**
 * 線を作る条件: 制御点とそこでの太さ・色・不透明度・角、曲線の作り方と区間の分け方、ブラシ。
 */
class LineParams(
    val algorithm: LineAlgorithm,
    val points: ArrayList<GVector2>,
    val widths: ArrayList<Float>,
    val colors: ArrayList<CColor>,
    val alphas: ArrayList<Float>,
    val corners: ArrayList<Boolean>,
    /** 制御点の間を分ける数（区間ごとに sampleCount+1 の点になる） */
    val sampleCount: Int,
    closed: Boolean,
    val style: PathOutput.Style = PathOutput.Style.PLAIN,
    val textureLayout: CArtPathBrush.TextureUvData = CArtPathBrush.TextureUvData(),
    private val brush: CArtPathBrush? = null,
    private val curveType: CArtPathDrawingCurveType = CArtPathDrawingCurveType.SPRITE
) {
    /**
     * The JvmName keeps the property getter apart from isClosed() below.
     */
    @get:JvmName("isClosed_")
    val isClosed: Boolean = closed

    fun isClosed(): Boolean = isClosed

    fun brush(): CArtPathBrush? = brush

    fun textureLayout(): CArtPathBrush.TextureUvData = textureLayout

    fun curveType(): CArtPathDrawingCurveType = curveType

    /** 区間ごとの点の数 */
    fun divisions(): Int = sampleCount + 1

    /**
     * Returns the list passed to the constructor, not a copy.
     */
    fun controlPoints(): ArrayList<GVector2> = points

    fun pointWidths(): ArrayList<Float> = widths

    fun pointColors(): ArrayList<CColor> = colors

    /**
     * Point i takes its alpha from alphas[i] when that exists and otherwise keeps its colour's own
     * alpha, so with three colours and alphas [0.5], only the first point gets 0.5.
     */
    fun pointFloatColors(): ArrayList<CFloatColor> = ArrayList(colors.mapIndexed { i, c -> CFloatColor(c.red, c.green, c.blue, alphas.getOrElse(i) { c.alpha }) })

    fun pointFlags(): ArrayList<Boolean> = corners

    fun style(): PathOutput.Style = style
}
