/*
 * Translates between a warp deformer's point grid and its Bezier grid. Every method checks
 * BezierFeatureFlags.bezierEnabled at call time. When it is set, the method uses an anchor-builder
 * path through AnchorGridBuilder or AnchorFactory; otherwise it samples CSimpleGrid and writes
 * CBezierGrid points directly. BezierWarpState carries the grids and the AnchorRange shared across
 * calls, and two builder paths also refresh that range. Point data moves as flat float arrays of
 * interleaved x,y pairs, row-major with col+1 points per row.
 */
package com.telvifen.cubism.doc.model.extension.warpBezier

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformer
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm
import com.telvifen.cubism.doc.model.deformer.warp.WarpDeformerDefaults
import com.telvifen.cubism.doc.model.deformer.warp.bezier.CBezierGrid
import com.telvifen.cubism.doc.model.deformer.warp.bezier.CSimpleGrid
import com.telvifen.cubism.doc.model.extension.anchor.AnchorFactory
import com.telvifen.cubism.doc.model.extension.anchor.AnchorGridBuilder
import com.telvifen.cubism.doc.model.extension.anchor.AnchorRange
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.core.CopyParam
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.util.log.AppLogger

object BezierWarpHelper {
    /**
     * Returns interleaved x,y anchor positions converted into the local space of the form's target
     * deformer; the fallback path hands the whole job to WarpDeformerDefaults.
     */
    fun computeLocalPoints(
        model: CModel,
        state: BezierWarpState,
        form: CWarpDeformerForm
    ): FloatArray {
        return if (BezierFeatureFlags.bezierEnabled) {
            val anchors = AnchorGridBuilder(state.bezierGrid).buildAnchors(form.source.col, form.source.row)
            // Refreshes the shared AnchorRange with the current point and Bezier grid sizes, so
            // later readers of state.transformHelper see this layout.
            state.transformHelper.update(form.source.col, form.source.row, state.extension.bezierCol, state.extension.bezierRow)
            val result = FloatArray(anchors.size * 2)
            for (i in anchors.indices) {
                val anchor = anchors[i]
                result[i * 2] = anchor.x
                result[i * 2 + 1] = anchor.y
            }
            val deformer: ACDeformer? = model.getDeformer(form.source.targetDeformerGuid)
            CopyParam.prepare()
            // The copy pre-fills the output with canvas coordinates, so when no deformer matches
            // the GUID the result is just the canvas positions.
            val localPoints = result.copyOf()
            deformer?.transformCanvasToLocal(result, localPoints, anchors.size, 0, 2)
            localPoints
        } else {
            WarpDeformerDefaults.computeDefaultLocalPoints(model, form, state)
        }
    }

    /**
     * Moves the form's point references on the canvas to follow the deformed grid; point reference
     * i pairs with anchor i, or with entry i of localPoints, offsets and version, so those arrays
     * must cover at least as many points.
     */
    fun applyGridDeformation(
        deformer: CWarpDeformer,
        simpleGrid: CBezierGrid,
        targetGrid: CBezierGrid,
        startRange: AnchorRange,
        endRange: AnchorRange,
        actionContext: ActionContext2,
        gridParams: FloatArray,
        form: CWarpDeformerForm,
        localPoints: FloatArray,
        offsets: BooleanArray,
        version: FloatArray
    ) {
        if (BezierFeatureFlags.bezierEnabled) {
            val anchors = AnchorGridBuilder(simpleGrid).buildAnchors(
                AnchorGridBuilder(targetGrid),
                startRange,
                endRange,
                deformer.source.col,
                deformer.source.row,
                gridParams
            )
            val modelDocument = actionContext.getModelDocument()
            val pointRefs = form.getAllPointRefEx(modelDocument)
            // Each anchor is an absolute canvas target for the point reference at the same index.
            for (i in pointRefs.indices) {
                val pointRefEx = pointRefs[i]
                pointRefEx.moveToOnCanvas(anchors[i])
            }
        } else {
            val pointRefs = form.getAllPointRefEx(actionContext.getModelDocument())
            var transform: ITransformBetweenLocalAndCanvas? = actionContext.getModelDocument().getDeformerTransform(deformer.targetDeformerGuid)
            if (transform == null) {
                transform = ITransformBetweenLocalAndCanvas.identity
            }
            val outPoint = FloatArray(2)
            val canvasPoint = GVector2()
            val delta = GVector2()
            // One iteration per x,y pair in localPoints; offsets needs one entry per point and
            // version two floats per point.
            for (i in 0 until localPoints.size / 2) {
                val localX = localPoints[i * 2]
                val localY = localPoints[i * 2 + 1]
                // Points flagged in offsets are sampled through the grid's extended form instead
                // of the plain grid.
                val result = if (offsets[i]) {
                    val gridExtend = simpleGrid.getGridExtend(false)
                    gridExtend.getPtWithExtend(localX, localY, outPoint)
                } else {
                    simpleGrid.getPt(localX, localY, outPoint)
                }
                // A null result is only logged; the loop goes on and reads whatever outPoint
                // holds.
                if (result == null) {
                    AppLogger.error("############# result : $result")
                }
                canvasPoint.x = outPoint[0]
                canvasPoint.y = outPoint[1]
                // Each point moves by the difference to its previous canvas position stored in `version`.
                delta.x = canvasPoint.x - version[i * 2]
                delta.y = canvasPoint.y - version[i * 2 + 1]
                val pointRefEx = pointRefs[i]
                // Adding the delta to the current position, rather than setting it, keeps edits
                // made since the last call: with stored (10,20), new sample (12,25) and the point
                // now at (11,20), it moves to (13,25).
                pointRefEx.moveToOnCanvas(pointRefEx.getPosOnCanvas().plus(delta), 1.0f)
                // The new sample becomes the baseline for the next call.
                version[i * 2] = canvasPoint.x
                version[i * 2 + 1] = canvasPoint.y
            }
        }
    }

    /**
     * Samples a (col+1) by (row+1) lattice at u = colIndex/col and v = rowIndex/row from control
     * points laid out bezierCol by bezierRow; col and row must be positive, since 0f/0 is NaN.
     */
    fun sampleBezierGrid(
        points: FloatArray,
        col: Int,
        row: Int,
        bezierCol: Int,
        bezierRow: Int
    ): FloatArray {
        // Output index is (colIndex + rowIndex*(col+1))*2; with col=2 and row=1 the array holds 12
        // floats and point (1,1) starts at 8.
        val out = FloatArray((col + 1) * (row + 1) * 2)
        if (BezierFeatureFlags.bezierEnabled) {
            val anchors = AnchorFactory.createAnchors(points, bezierCol, bezierRow)
            for (rowIndex in 0..row) {
                // One path is built per lattice row at parameter v, then sampled along its length
                // at each u.
                val path = AnchorFactory.createPath(rowIndex.toFloat() / row, anchors)
                for (colIndex in 0..col) {
                    val point = path.pointAt(colIndex.toFloat() / col)
                    val index = (colIndex + rowIndex * (col + 1)) * 2
                    out[index] = point.x
                    out[index + 1] = point.y
                }
            }
        } else {
            val grid = CSimpleGrid(bezierCol, bezierRow, points)
            val point = FloatArray(2)
            for (rowIndex in 0..row) {
                val v = rowIndex.toFloat() / row
                val clampedV = if (v < 0.0f) 0.0f else if (v > 1.0f) 1.0f else v
                for (colIndex in 0..col) {
                    val u = colIndex.toFloat() / col
                    val clampedU = if (u < 0.0f) 0.0f else if (u > 1.0f) 1.0f else u
                    grid.getPt(clampedU, clampedV, point)
                    val index = (colIndex + rowIndex * (col + 1)) * 2
                    out[index] = point[0]
                    out[index + 1] = point[1]
                }
            }
        }
        return out
    }

    /**
     * Places Bezier anchors and tangent handles on a (col+1) by (row+1) grid so the Bezier grid
     * follows the current simple grid.
     */
    fun fitBezierHandles(
        state: BezierWarpState,
        form: CWarpDeformerForm,
        bezierCol: Int,
        bezierRow: Int,
        col: Int,
        row: Int
    ) {
        if (BezierFeatureFlags.bezierEnabled) {
            // setForm must come before build; the shared AnchorRange is updated afterwards with
            // the new sizes.
            val parsy = AnchorGridBuilder(state.bezierGrid)
            parsy.setForm(form)
            parsy.build()
            state.transformHelper.update(col, row, bezierCol, bezierRow)
        } else {
            val point = FloatArray(2)
            // First pass puts every anchor exactly on the simple grid at its (u,v).
            for (gridY in 0..row) {
                val v = gridY.toFloat() / row
                for (gridX in 0..col) {
                    val u = gridX.toFloat() / col
                    val bezierPt = state.bezierGrid.getBezierPtAt(gridX, gridY)
                    state.simpleGrid.getPt(u, v, point)
                    val anchor = bezierPt.anchor
                    anchor.x = point[0]
                    anchor.y = point[1]
                }
            }
            for (gridY in 0..row) {
                val v = gridY.toFloat() / row
                // Second pass walks each horizontal neighbour pair, setting the left point's ce
                // and the right point's cw.
                for (gridX in 0..(col - 1)) {
                    val left = state.bezierGrid.getBezierPtAt(gridX, gridY)
                    val right = state.bezierGrid.getBezierPtAt(gridX + 1, gridY)
                    val distance = left.anchor.distance(right.anchor).toFloat()
                    // Handles are one third of the chord between neighbouring anchors, so anchors
                    // 30 units apart get handles 10 units long.
                    val scale = distance / 3.0f
                    val u = gridX.toFloat() / col
                    // Direction comes from a small step along the simple grid, 0.01 forward in u
                    // from the left anchor and 0.01 back from the right one, so both handles point
                    // into the segment.
                    state.simpleGrid.getPt(u + 0.01f, v, point)
                    val direction = GVector2(point[0] - left.anchor.x, point[1] - left.anchor.y)
                    left.ce = left.anchor.plus(direction.normalize_new().times(scale))
                    val u2 = (gridX + 1).toFloat() / col
                    state.simpleGrid.getPt(u2 - 0.01f, v, point)
                    val rightDirection = GVector2(point[0] - right.anchor.x, point[1] - right.anchor.y)
                    right.cw = right.anchor.plus(rightDirection.normalize_new().times(scale))
                }
            }
            // Third pass does the same vertically, setting cs on the upper point and cn on the
            // lower one.
            for (gridX in 0..col) {
                val u = gridX.toFloat() / col
                for (gridY in 0..(row - 1)) {
                    val top = state.bezierGrid.getBezierPtAt(gridX, gridY)
                    val bottom = state.bezierGrid.getBezierPtAt(gridX, gridY + 1)
                    val distance = top.anchor.distance(bottom.anchor).toFloat()
                    val scale = distance / 3.0f
                    val v = gridY.toFloat() / row
                    state.simpleGrid.getPt(u, v + 0.01f, point)
                    val direction = GVector2(point[0] - top.anchor.x, point[1] - top.anchor.y)
                    top.cs = top.anchor.plus(direction.normalize_new().times(scale))
                    val v2 = (gridY + 1).toFloat() / row
                    state.simpleGrid.getPt(u, v2 - 0.01f, point)
                    val bottomDirection = GVector2(point[0] - bottom.anchor.x, point[1] - bottom.anchor.y)
                    bottom.cn = bottom.anchor.plus(bottomDirection.normalize_new().times(scale))
                }
            }
        }
    }
}
