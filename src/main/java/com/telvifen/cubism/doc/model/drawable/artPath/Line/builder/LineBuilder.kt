/*
 * Turns a line's control points and per-point attributes into dense samples with matching widths,
 * colors and alphas. Closed paths of three or more points are first padded with wrap-around
 * neighbours. The points are then sampled by the chosen algorithm, and each attribute list is
 * resampled to the sampled point count. The samples made for the padding are cut afterwards,
 * leaving four lists of equal length. Both algorithms compute a smooth curve and blend it with the
 * control points by their per-point corner flags.
 */
package com.telvifen.cubism.doc.model.drawable.artPath.Line.builder

import com.telvifen.cubism.doc.model.drawable.artPath.LineAlgorithm
import com.telvifen.cubism.doc.model.drawable.artPath.Line.LineParams
import com.telvifen.cubism.doc.model.drawable.artPath.Line.PathOutput
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CColor
import com.telvifen.type.CollectionUtil

object LineBuilder {

    /**
     * The sampled point count sets every list's length: each attribute is resampled to
     * output.points.size, so trimLoopEnds can remove the same count from all four lists.
     */
    fun build(param: LineParams): PathOutput {
        val output = PathOutput()
        val interpData = prepareTargets(param)
        val interpolatedVecs = interpolate(param.algorithm, interpData.points, interpData.corners, param.sampleCount)
        CollectionUtil.appendAll(output.points, interpolatedVecs)
        CollectionUtil.appendAll(output.widths, Interpolator.interpolateFloats(interpData.widths, output.points.size))
        CollectionUtil.appendAll(output.colors, Interpolator.interpolateColors(interpData.colors, output.points.size))
        CollectionUtil.appendAll(output.alphas, Interpolator.interpolateFloats(interpData.alphas, output.points.size))

        trimLoopEnds(output, param.sampleCount, param.isClosed && param.points.size > 2)
        return output
    }

    fun interpolate(
        arg: LineAlgorithm,
        arrayPoints: ArrayList<GVector2>,
        arrayAnchors: ArrayList<Boolean>,
        nSamples: Int
    ): ArrayList<GVector2> =
        when (arg) {
            LineAlgorithm.LCNS -> interpolateLcns(arrayPoints, arrayAnchors, nSamples)
            LineAlgorithm.SNS -> interpolateSns(arrayPoints, arrayAnchors, nSamples)
        }


    /**
     * Fewer than two points give an empty list, and exactly two give a single segment from
     * interpolateSegment. Longer paths are subdivided with nSamples + 1 and then blended with the
     * control points by their anchor flags.
     */
    fun interpolateLcns(
        arrayPoints: ArrayList<GVector2>,
        arrayAnchors: ArrayList<Boolean>,
        nSamples: Int
    ): ArrayList<GVector2> {
        var result: ArrayList<GVector2>

        if (arrayPoints.size < 2) {
            result = ArrayList()
        } else
            if (arrayPoints.size == 2) {
                result = Interpolator.interpolateSegment(
                    arrayPoints[0], arrayPoints[1], nSamples
                )
            } else {
                // This is checked only when JVM assertions are enabled; otherwise mismatched
                // counts reach the blend.
                assert(arrayPoints.size == arrayAnchors.size)

                val numPoints = nSamples + 1
                val subdivider = CurveSubdivider()
                subdivider.subdivide(arrayPoints, numPoints)
                val defaultVecArray = subdivider.result
                val mixedVecArray = Interpolator.blendVectorsByFlags(
                    arrayPoints,
                    numPoints,
                    arrayAnchors,
                    defaultVecArray
                )
                result = mixedVecArray
            }

        return result
    }

    /**
     * Only size two is special-cased, so zero or one point falls into the curve branch. The
     * sampler gets nSelected while the blend gets nSelected + 1, for example 8 and 9.
     */
    fun interpolateSns(
        arrayWorldXY: ArrayList<GVector2>,
        arrayAnchor: ArrayList<Boolean>,
        nSelected: Int
    ): ArrayList<GVector2> {
        var result: ArrayList<GVector2>
        if (arrayWorldXY.size == 2) {
            result = Interpolator.interpolateSegment(
                arrayWorldXY[0], arrayWorldXY[1], nSelected
            )
        } else {
            assert(arrayWorldXY.size == arrayAnchor.size)

            val numPoints = nSelected + 1

            val hermiteCurve = SegmentSampler()
            hermiteCurve.sample(arrayWorldXY, nSelected)

            val defaultVecArray = hermiteCurve.result

            val mixedVecArray = Interpolator.blendVectorsByFlags(
                arrayWorldXY, numPoints, arrayAnchor, defaultVecArray
            )
            result = mixedVecArray
        }
        return result
    }

    // Pads a closed loop with its wrap-around neighbours: last element in front, first and second at the end.
    fun <T> wrapLoop(arrayPoints: ArrayList<T>): ArrayList<T> {
        // Needs at least two elements for the index 1 read; for example, [A, B, C] becomes [C, A,
        // B, C, A, B].
        return ArrayList<T>(arrayPoints.size + 3).apply {
            add(arrayPoints.last())
            addAll(arrayPoints)
            add(arrayPoints.first())
            add(arrayPoints[1])
        }
    }

    /**
     * All five lists are wrapped alike, which keeps indices aligned across the attributes; an open
     * path hands the caller's own lists through without copying.
     */
    private fun prepareTargets(param: LineParams): InterpTargetData {
        val result: InterpTargetData

        val arrayCount = param.points.size

        // A path of two points or fewer is never wrapped, even when isClosed is set.
        val isClosed = param.isClosed && arrayCount > 2

        if (isClosed) {
            val interpPoints = wrapLoop(param.points)
            val interpWidths = wrapLoop(param.widths)

            val interpColors = wrapLoop(param.colors)
            val interpAlphas = wrapLoop(param.alphas)
            val interpCorners = wrapLoop(param.corners)

            result = InterpTargetData(
                interpPoints, interpWidths, interpColors,
                interpAlphas, interpCorners
            )
        } else {
            result = InterpTargetData(
                param.points, param.widths, param.colors,
                param.alphas, param.corners
            )
        }
        return result
    }

    // Removes the samples generated for the wrap-around padding of a closed loop.
    private fun trimLoopEnds(result: PathOutput, nSelected: Int, isClosed: Boolean) {
        // Drops nSelected + 2 samples from the end and nSelected + 1 from the front of all four
        // lists. For example, nSelected 8 removes 10 and then 9, 19 in all, and lists shorter than
        // that make removeAt throw.
        if (isClosed) {
            val numPoints = nSelected + 1
            // Runs whenever isClosed is set; the caller clears it for paths that prepareTargets
            // leaves unwrapped.
            val num2 = numPoints + 1
            for (i in 0 until num2) {
                result.points.removeAt(result.points.size - 1)
                result.widths.removeAt(result.widths.size - 1)
                result.colors.removeAt(result.colors.size - 1)
                result.alphas.removeAt(result.alphas.size - 1)
            }

            for (i in 0 until numPoints) {
                result.points.removeAt(0)
                result.widths.removeAt(0)
                result.colors.removeAt(0)
                result.alphas.removeAt(0)
            }
        }
    }

    /**
     * Holds the five per-point lists that interpolation reads; when wrapped, each is three
     * elements longer than the input.
     */
    data class InterpTargetData(
            val points: ArrayList<GVector2>,
            val widths: ArrayList<Float>,
            val colors: ArrayList<CColor>,
            val alphas: ArrayList<Float>,
            val corners: ArrayList<Boolean>
    )
}
