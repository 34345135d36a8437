/*
 * Builds line meshes from LineParams and lays texture coordinates along them. The mesh comes from
 * LineBuilder.build, and buildLineGeometry then emits one texture value per mesh point. That value
 * is either a zigzag sweeping over the repeat range or, for an open TIP_USE curve, a bridged run
 * with fixed start and end pieces around repeating sections. The step helpers make evenly spaced
 * values with either end included or excluded, and spacedValues and splitSpan combine them.
 * buildLineIndices instead records where each control-point segment starts in the mesh.
 */
package com.telvifen.cubism.doc.model.drawable.artPath.Line.builder

import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathDrawingCurveType
import com.telvifen.cubism.doc.model.drawable.artPath.Line.LineGeometry
import com.telvifen.cubism.doc.model.drawable.artPath.Line.LineIndices
import com.telvifen.cubism.doc.model.drawable.artPath.Line.LineParams
import com.telvifen.type.CArrayList
import com.telvifen.type.CollectionUtil

object LineGeometryBuilder {

    private fun inclusiveSteps(a: Float, b: Float, count: Int): ArrayList<Float> {
        return CArrayList<Float>(count).also { out ->
            val step = (b - a) / (count - 1)
            for (i in 0 until count) {
                out.add(a + step*(i))
            }
        }
    }

    private fun interiorSteps(a: Float, b: Float, pointCount: Int): ArrayList<Float> {
        return CArrayList<Float>(pointCount).also { out ->
            val step = (b - a) / (pointCount + 1)
            for(i in 1..pointCount) {
                out.add(a + step*(i))
            }
        }
    }

    private fun leadingSteps(a: Float, b: Float, pointCount: Int): ArrayList<Float> {
        return CArrayList<Float>(pointCount).also { out ->
            val step = (b - a) / (pointCount)
            for(i in 0 until pointCount) {
                out.add(a + step*(i))
            }
        }
    }

    private fun trailingSteps(a: Float, b: Float, pointCount: Int): ArrayList<Float> {
        return CArrayList<Float>(pointCount).also { out ->
            val step = (b - a) / (pointCount)
            // Excludes a and includes b: 3 values from 0 to 1 are 1/3, 2/3, 1.
            for(i in 1..pointCount) {
                out.add(a + step*i)
            }
        }
    }

    private fun spacedValues(a: Float, b: Float, pointCount: Int, startIncl: Boolean, endIncl: Boolean): ArrayList<Float> {
        return when {
            startIncl && endIncl -> inclusiveSteps(a, b, pointCount)
            endIncl -> trailingSteps(a, b, pointCount)
            startIncl -> leadingSteps(a, b, pointCount)
            //Non-inclusive
            else -> interiorSteps(a, b, pointCount)
        }
    }

    private fun Int.splitHalves(): Pair<Int, Int> {
        //Even
        val result = if (this % 2 == 0) {
            val n = this / 2
            Pair(n, n)
        } else {
            val n1 = this / 2 + 1
            val n2 = this / 2
            Pair(n1, n2)
        }
        assert(this == result.first + result.second)
        return result
    }

    private fun splitSpan(a: Float, b: Float, partDivs: Int): ArrayList<Float> {
        val (leftDivs, rightDivs) = partDivs.splitHalves()
        // Yields partDivs values that rise to b and then fall back toward a with a itself
        // excluded; partDivs 4 from 0 to 1 gives 0.5, 1, 0.667, 0.333, and callers add a after it.
        return spacedValues(a, b, leftDivs, false, true).apply {
            addAll(spacedValues(b, a, rightDivs, false, false))
        }
    }

    //Values sweeping back and forth between a and b, partDivs steps per sweep
    fun zigzagValues(partDivs: Int, pointCount: Int, a: Float, b: Float): ArrayList<Float> {
        val out = ArrayList<Float>()
        val step = (b - a) / partDivs
        var isAscend = true
        for (i in 0 until pointCount) {
            val off = i % partDivs
            // The direction flips whenever off wraps to 0, including at i = 0, so the first sweep
            // rises from a; partDivs 2 from 0 to 1 gives 0, 0.5, 1, 0.5, 0.
            if ((off == 0)) { isAscend = !isAscend }
            val n = step * (off)
            if (isAscend) {
                out.add(b - n)
            } else out.add(a + n)
        }
        assert(out.size == pointCount)
        return out
    }

    fun bridgedValues(partDivs: Int, pointCount: Int, a1: Float, a2: Float, outStart: Float, outEnd: Float, inStart: Float, inEnd: Float): ArrayList<Float> {
        val out = ArrayList<Float>()
        // Counts whole sections of partDivs + 1 points; in the sectioned branch the assert below
        // holds only when pointCount - 1 is a multiple of partDivs + 1.
        val segCount = (pointCount - 1) / (partDivs + 1)
        when {
            // Emits an out piece of partDivs + 2 values, then segCount - 3 full sweeps of partDivs
            // + 1 values, one interior run of partDivs values, and finally the in piece; partDivs
            // 2 with pointCount 13 gives 4 + 3 + 2 + 4.
            segCount > 2 -> {
                //out before
                out.addAll(spacedValues(outStart, outEnd, partDivs + 2, true, true))
                //parts
                for (i in 0 until segCount - 2) {
                    if (i != segCount - 3) {
                        out.addAll(splitSpan(a1, a2, partDivs))
                        out.add(a1)
                    } else {
                        out.addAll(spacedValues(a1, a2, partDivs, false, false))
                    }
                }
                //out after
                out.addAll(spacedValues(inStart, inEnd, partDivs + 2, true, true))
            }
            else -> {
                // With two sections or fewer, all points are spread evenly from outStart to inEnd.
                val tot = spacedValues(outStart, inEnd, pointCount, true, true)
                out.addAll(tot)
            }
        }
        assert(out.size == pointCount)
        return out
    }

    fun buildLineGeometry(p: LineParams): LineGeometry {
        val out = LineGeometry()
        // The mesh and texture layout are set first because the point count and texture range
        // below are read from them.
        out.setMesh(LineBuilder.build(p))
        out.setBrush(p.brush())
        out.setTextureLayout(p.textureLayout())
        val (a1, a2) = Pair(out.textureRange().repeatStart, out.textureRange().repeatEnd)
        with(p) {
            when {
                (curveType() == CArtPathDrawingCurveType.TIP_USE) && !isClosed() -> {
                    val outStart = out.textureRange().inStart
                    val outEnd = out.textureRange().repeatStart
                    val inStart = out.textureRange().repeatEnd
                    val inEnd = out.textureRange().outEnd
                    CollectionUtil.addAll(out.texCoords(), bridgedValues(divisions(), out.mesh().points().size, a1, a2, outStart, outEnd, inStart, inEnd))
                }
                else -> {
                    CollectionUtil.addAll(out.texCoords(), zigzagValues(divisions(), out.mesh().points().size, a1, a2))
                }
            }
        }
        out.mesh().setStyle(p.style())
        out.mesh().setClosed(p.isClosed())
        return out
    }

    //Build new indices using a segmented model
    fun buildLineIndices(p: LineParams): LineIndices? {
        val out = LineIndices()
        out.setMesh(LineBuilder.build(p))
        if (out.mesh().points().isEmpty()) return null
        // At least two control points are needed; with one, segs is 0 and the integer division
        // below throws.
        val segs = p.controlPoints().size - 1
        val tiesCount = out.mesh().points().size - p.controlPoints().size
        val tiesPerSeg = tiesCount / segs
        // Segment starts fall at multiples of tiesPerSeg + 1, and leftover ties are dropped; 3
        // control points and 9 mesh points give starts 0, 4, 8.
        val tiesPerSegP1 = tiesPerSeg + 1
        (0 until p.controlPoints().size).forEach { lineNum ->
            out.segmentStarts().add(lineNum * (tiesPerSegP1))
        }
        assert(p.controlPoints().size == out.segmentStarts().size)
        out.setPointWidths(p.pointWidths())
        out.setPointColors(p.pointColors())
        out.setPointFloatColors(p.pointFloatColors())
        out.setPointFlags(p.pointFlags())
        out.mesh().setStyle(p.style())
        out.mesh().setClosed(p.isClosed())
        return out
    }

}
