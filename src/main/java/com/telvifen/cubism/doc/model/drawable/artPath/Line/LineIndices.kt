/*
 * Holds a sampled path together with per-control-point widths, colours, float colours and flags,
 * and the index where each control point's samples begin; the setters only store references to the
 * lists passed in.
 */
package com.telvifen.cubism.doc.model.drawable.artPath.Line

import com.telvifen.type.CColor
import com.telvifen.type.CFloatColor

/**
 * 線の曲線の上の点の並び（[mesh]）と、制御点ごとの、その点が始まる番号（[segmentStarts]）と値。
 */
class LineIndices {

    private var mesh: PathOutput = PathOutput()
    /**
     * segmentStarts() returns this live list, so the caller fills it in place.
     */
    private val segmentStarts = ArrayList<Int>()
    private var pointWidths: List<Float> = emptyList()
    private var pointColors: List<CColor> = emptyList()
    private var pointFloatColors: List<CFloatColor> = emptyList()
    private var pointFlags: List<Boolean> = emptyList()

    fun setMesh(mesh: PathOutput) {
        this.mesh = mesh
    }

    fun mesh(): PathOutput = mesh

    fun segmentStarts(): ArrayList<Int> = segmentStarts

    fun setPointWidths(values: List<Float>) {
        pointWidths = values
    }

    fun setPointColors(values: List<CColor>) {
        pointColors = values
    }

    fun setPointFloatColors(values: List<CFloatColor>) {
        pointFloatColors = values
    }

    fun setPointFlags(values: List<Boolean>) {
        pointFlags = values
    }
}
