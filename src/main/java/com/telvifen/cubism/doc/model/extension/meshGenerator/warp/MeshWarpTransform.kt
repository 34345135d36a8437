/*
 * Warps a point from a source mesh onto a destination mesh. It finds the source triangle that
 * holds the point, then interpolates that triangle's vertices in the destination positions. Both
 * position arrays share one stride and one index list, all set together by the four-argument
 * constructor. The no-argument form leaves the arrays empty, so transform passes every point
 * through unchanged.
 */
package com.telvifen.cubism.doc.model.extension.meshGenerator.warp

import com.telvifen.cubism.doc.model.drawable.artMesh.PointInTriangleD
import com.telvifen.doc.selection.VectorTransform
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.util.log.AppLogger

class MeshWarpTransform : VectorTransform {
    constructor()
    constructor(
        _srcPositions: FloatArray,
        _dstPositions: FloatArray,
        _indices: IntArray,
        _step: Int
    ) {
        // Mismatched array lengths are caught only when JVM assertions are enabled.
        assert(_srcPositions.size == _dstPositions.size) {
            "src.size: dst.size >> ${_srcPositions.size} != ${_dstPositions.size} "
        }

        this.stride = _step
        this.srcPositions = _srcPositions
        this.dstPositions = _dstPositions
        this.indices = _indices
    }

    override fun transform(src: GVector2, ret: GVector2, index: Int): GVector2 {
        // Fewer than three points cannot form a triangle, so the point is passed through unchanged
        if (srcPositions.size / stride < 3) {
            ret.x = src.x
            ret.y = src.y
            AppLogger.warn("point count < 3 / cannot transform")
            return ret
        }
        // If find returns null, the !! throws a NullPointerException instead of passing the point
        // through.
        val paramTriangle = PointInTriangleD.find(
            src, srcPositions, indices, stride, false
        )!!
        paramTriangle.interpolate(dstPositions, stride, ret)
        return ret
    }

    companion object WarpCompanion {
        private val EMPTY_FLOATS = FloatArray(0)
        private val EMPTY_INTS = IntArray(0)
    }

    private var stride = 2

    private var srcPositions =
        EMPTY_FLOATS
    private var dstPositions =
        EMPTY_FLOATS
    private var indices =
        EMPTY_INTS
}
