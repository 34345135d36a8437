/*
 * Measures face parts on a model's warp deformers and passes keyform reads, writes and undo to an
 * AutoFaceKeyformEditor built from the model, the part-to-deformer map and both parameters' GUIDs.
 * At construction it takes each part's size from grid corner vertices and its center from the
 * middle vertices. It then takes the eye-center distance as a scale. Missing ears and nose are
 * estimated from the face, eyes and mouth. Callers read scaled sizes and distances, and deltas
 * against the (1, 1) keyform.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm
import com.telvifen.cubism.doc.model.param.CParameter
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CDeformerGuid
import com.telvifen.undo.GroupUndo
import kotlin.math.abs
import kotlin.math.sqrt

class AutoFaceLayout(
    val model: CModel,
    val guidMap: Map<FacePart, CDeformerGuid>,
    val paramX: CParameter,
    val paramY: CParameter
) {
    // Core state
    private val solver = AutoFaceKeyformEditor(model, guidMap, paramX.getGuid(), paramY.getGuid())
    val points: Map<FacePart, GVector2?> = buildPointMap()
    private val fittedPoints: Map<FacePart, GVector2?> = buildFittedPoints()
    /**
     * Must stay below fittedPoints: initializers run in declaration order, and computeEyeDistance
     * reads that map.
     */
    val scale: Float = computeEyeDistance()

    // Keyform editor queries
    val isXReady: Boolean get() = solver.hasAnyKeyform()
    val isYReady: Boolean get() = solver.isAutoFaceReady()
    fun getUndo(): GroupUndo = solver.createUndo()
    fun getWarpForm(part: FacePart, grid: Pair<Int, Int>): CWarpDeformerForm? =
        solver.getWarpForm(part, grid)

    fun setWarpValues(part: FacePart, grid: Pair<Int, Int>, vertices: List<Float>) =
        solver.setWarpValues(part, grid, vertices)

    /**
     * Subtracts the reordered (1, 1) values from the reordered values at grid; null if any input
     * is missing, and zip stops at the shorter list.
     */
    fun getDeltas(part: FacePart, grid: Pair<Int, Int>): List<Float>? {
        val base = getWarpValues(part, Pair(1, 1)) ?: return null
        val warp = getWarpValues(part, grid) ?: return null
        val gridSize = getGridSize(part) ?: return null
        val (rows, cols) = gridSize
        val normalizedBase = normalizeRow(base, rows, cols) ?: return null
        val normalizedWarp = normalizeRow(warp, rows, cols) ?: return null
        return normalizedWarp.zip(normalizedBase).map { it.first - it.second }
    }

    fun commitUndo(undo: GroupUndo): Boolean = solver.applyAutoFace(undo)

    // Delegates to solver for warp data access
    private fun getWarpValues(part: FacePart, grid: Pair<Int, Int>): List<Float>? =
        solver.getDeltas(part, grid)

    // Builds absolute part sizes (width/height) from current warp values
    private fun buildPointMap(): MutableMap<FacePart, GVector2?> {
        // Only parts in guidMap are measured; a missing deformer or form, or a wrong vertex count,
        // gives null.
        val map = guidMap.keys.associateWithTo(mutableMapOf()) { part ->
            getPartSize(part)
        }
        val face = map[FacePart.FACE] ?: return map
        // Fill missing ears and nose with defaults if face exists
        if (map[FacePart.LEFT_EAR] == null || map[FacePart.RIGHT_EAR] == null) {
            // Both ears are replaced when either is missing; a 400 by 500 face gives ears of 120
            // by 150 and a nose of 20 by 25.
            map[FacePart.LEFT_EAR] = face * 0.3f
            map[FacePart.RIGHT_EAR] = face * 0.3f
        }
        if (map[FacePart.NOSE] == null) {
            map[FacePart.NOSE] = face * 0.05f
        }
        return map
    }

    // Gets part width/height by diffing corner vertices of the grid
    private fun getPartSize(part: FacePart): GVector2? {
        val grid = getGridSize(part) ?: return null
        val (rows, cols) = grid
        val form = solver.getWarpForm(part) ?: return null
        val positions = form.getAllPointRefEx(model)?.map { it.getPosOnCanvas() } ?: return null
        if (positions.size != rows * cols) return null
        // Vertices run with stride rows, so on a 6x6 grid the width comes from vertices 0 and 5
        // and the height from 0 and 30.
        return GVector2(
            abs(positions[rows - 1].x - positions[0].x),
            abs(positions[(cols - 1) * rows].y - positions[0].y)
        )
    }

    // Returns the center of the middle grid vertices
    fun getPartCenter(part: FacePart, grid: Pair<Int, Int>? = null): GVector2? {
        val gridSize = getGridSize(part) ?: return null
        val (rows, cols) = gridSize
        val form = if (grid == null) solver.getWarpForm(part) else solver.getWarpForm(part, grid)
        val form1 = form ?: return null
        val positions = form1.getAllPointRefEx(model).map { it.getPosOnCanvas() }
        if (positions.size != rows * cols) return null

        // Even counts take the two middle indices, odd counts one; a 6x6 grid averages vertices
        // 14, 15, 20 and 21, a 5x5 grid only vertex 12.
        val rowIdxs = mutableListOf(cols / 2).apply { if (cols % 2 == 0) add(cols / 2 - 1) }
        val colIdxs = mutableListOf(rows / 2).apply { if (rows % 2 == 0) add(rows / 2 - 1) }
        val points = ArrayList<GVector2>()
        for (r in rowIdxs) for (c in colIdxs) points.add(positions[rows * r + c])
        return GVector2.average(points)
    }

    // Distance between eye centers used as normalization scale
    private fun computeEyeDistance(): Float {
        // Falls back to 1 when an eye center is missing, leaving normalized values in canvas
        // units.
        val leftEye = fittedPoints[FacePart.LEFT_EYE] ?: return 1f
        val rightEye = fittedPoints[FacePart.RIGHT_EYE] ?: return 1f
        val dx = leftEye.x - rightEye.x
        val dy = leftEye.y - rightEye.y
        return sqrt(dx * dx + dy * dy)
    }

    fun getNormalizedSize(part: FacePart): GVector2? = points[part]?.div(scale)

    fun getDistance(a: FacePart, b: FacePart): GVector2? {
        // Per-axis offset from b's center to a's over scale; with eyes 160 apart, an offset of 80
        // in x gives 0.5.
        return (fittedPoints[a] ?: return null).minus(fittedPoints[b] ?: return null).div(scale)
    }

    private fun buildFittedPoints(): MutableMap<FacePart, GVector2?> {
        val map = guidMap.keys.associateWithTo(mutableMapOf()) { part -> getPartCenter(part) }
        val face = map[FacePart.FACE] ?: return map
        val mouth = map[FacePart.MOUTH] ?: return map
        val leftEye = map[FacePart.LEFT_EYE] ?: return map
        val rightEye = map[FacePart.RIGHT_EYE] ?: return map
        if (map[FacePart.LEFT_EAR] == null || map[FacePart.RIGHT_EAR] == null) {
            // The face center's x is reflected across each eye, so face.x 500 and leftEye.x 420
            // give 340; y is midway between eye and mouth.
            val leftEar = GVector2(2f * leftEye.x - face.x, (leftEye.y + mouth.y) / 2)
            val rightEar = GVector2(2f * rightEye.x - face.x, (rightEye.y + mouth.y) / 2)
            map[FacePart.LEFT_EAR] = leftEar
            map[FacePart.RIGHT_EAR] = rightEar
        }
        if (map[FacePart.NOSE] == null) {
            val nose = GVector2((leftEye.x + rightEye.x) / 2, (leftEye.y + mouth.y) / 2)
            map[FacePart.NOSE] = nose
        }
        return map
    }

    // Reorders the values via GridOrder unless the first point already lies left of the second
    private fun normalizeRow(values: List<Float>, rows: Int, cols: Int): List<Float>? {
        return if (values[0] < values[2]) values else GridOrder.normalizeRow(values, rows, cols)
    }

    fun getGridSize(part: FacePart): Pair<Int, Int>? {
        val guid = guidMap[part] ?: return null
        val deformer = model.getWarpDeformer(guid) ?: return null
        // Callers unpack this as (rows, cols); col 5 and row 5 give (6, 6).
        return Pair(deformer.source.col + 1, deformer.source.row + 1)
    }

    companion object
}
