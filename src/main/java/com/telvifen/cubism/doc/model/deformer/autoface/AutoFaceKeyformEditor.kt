/*
 * Prepares and edits the keyforms of the warp deformers that guidMap assigns to face parts, each
 * keyed on the two parameters paramGuidX and paramGuidY. applyAutoFace first checks that no other
 * parameter binds these deformers. It then checks that the keys equal -30, 0, 30, or asks the user
 * to reset them, and rewrites each deformer's keys inside an undo group. setWarpValues uses the
 * key (1,1) form as a base and adds the incoming offsets to its canvas points. It then straightens
 * near-collinear runs, maps the result into the parent deformer's space and stores it in the form
 * picked by the pair. Model instances are refreshed after each key change so that later lookups
 * see the new grid.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformer
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm
import com.telvifen.cubism.doc.model.interpolator.KeyOnParameter
import com.telvifen.cubism.doc.model.interpolator.KeyformGridAccessKey
import com.telvifen.cubism.doc.model.interpolator.KeyformUtils
import com.telvifen.cubism.doc.model.interpolator.ParameterBindingEntry
import com.telvifen.doc.selection.VectorTransform
import com.telvifen.graphics3d.type.GLine
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.type.toVector2List
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.undo.GroupUndo
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption
import javax.swing.JOptionPane
import app.text.Messages

class AutoFaceKeyformEditor(
    private val model: CModel,
    private val guidMap: Map<FacePart, CDeformerGuid?>,
    private val paramGuidX: CParameterGuid,
    private val paramGuidY: CParameterGuid
) {
    /**
     * Index 1 of these keys is 0, so Pair(1, 1) elsewhere addresses the centre keyform on both
     * axes.
     */
    private val defaultKeyValues = arrayOf(-30f, 0f, 30f)

    companion object

    /**
     * Returns false if another parameter binds a deformer, the user declines the reset, or an
     * entry cannot be created; the undo group is added before any key is removed.
     */
    fun applyAutoFace(undo: GroupUndo): Boolean {
        model.source.updateModelInstances()
        if (!hasOnlyAxisParams()) {
            JOptionPane.showMessageDialog(GuiUtils.getTopWindow(), Messages.instance.translate("CUB3-3593"))
            return false
        }

        if (!hasDefaultKeys()) {
            val confirm = UUOption.instance.confirmYesCancelOnFrame(Messages.instance.translate("CUB3-3594"))
            if (!confirm) {
                JOptionPane.showMessageDialog(GuiUtils.getTopWindow(), Messages.instance.translate("CUB3-3595"))
                return false
            }
        } else {
            // Keys already match the defaults and every deformer has both entries, so nothing is
            // changed.
            if (hasAllKeyformEntries()) {
                return true
            }
        }

        val deformers = getDeformers()
        undo += createUndo()

        for (deformer in deformers) {
            // Parts whose guid is null or whose deformer is absent from the model are skipped.
            if (deformer == null) {
                continue
            }
            for (axis in Axis.values()) {
                // A missing entry is created with the default keys, so the comparison below then
                // finds it equal.
                val entry = getOrCreateKeyformEntry(deformer, axis) ?: return false
                // For example, keys [-10, 10] are removed and replaced by [-30, 0, 30]; keys
                // already equal are left as they are.
                if (!entry.binding.keys.toTypedArray().contentEquals(defaultKeyValues)) {
                    deformer.source.keyformGridSource.removeAllKey(model.parameterSet, entry.parameter.guid)
                    KeyformUtils.addParameterKeys(
                        deformer.source as ACParameterControllableSource,
                        KeyformUtils.ParameterKeys(entry.parameter.guid, defaultKeyValues.toList())
                    )
                    // Refreshing here lets the next axis lookup see the grid after this rewrite.
                    model.source.updateModelInstances()
                }
            }
        }
        return true
    }

    fun hasAnyKeyform(): Boolean {
        model.source.updateModelInstances()
        // True as soon as any deformer has an X or a Y entry.
        return getKeyformEntries().any { it.any { entry -> entry != null } }
    }

    fun isAutoFaceReady(): Boolean {
        return hasAllKeyformEntries() && hasOnlyAxisParams() && hasDefaultKeys()
    }

    private fun hasAllKeyformEntries(): Boolean {
        val entries = getKeyformEntries().flatten()
        // The emptiness check keeps an empty guidMap from passing as vacuously complete.
        return entries.isNotEmpty() && entries.all { it != null }
    }

    private fun hasOnlyAxisParams(): Boolean {
        // Null deformers are ignored, so an empty map yields true.
        return getDeformers().filterNotNull().all { deformer ->
            deformer.keyformGrid.parameterEntries().all { key -> key.parameter.guid == paramGuidX || key.parameter.guid == paramGuidY }
        }
    }

    private fun hasDefaultKeys(): Boolean {
        // Missing entries pass; only entries that exist are compared with the defaults.
        return getKeyformEntries().all { entries ->
            entries.filterNotNull().all { entry -> entry.binding.keys.toTypedArray().contentEquals(defaultKeyValues) }
        }
    }

    private fun getDeformers(): List<ACDeformer?> {
        // Order follows guidMap.values; an element is null when the guid is null or the model has
        // no such deformer.
        return guidMap.values.map { guid -> guid?.let { model.getDeformer(it) } }
    }

    private fun getKeyformEntries(): List<List<ParameterBindingEntry?>> {
        return getDeformers().map { deformer ->
            Axis.values().map { axis -> deformer?.let { getKeyformEntry(it, axis) } }
        }
    }

    fun setWarpValues(part: FacePart, pair: Pair<Int, Int>, list: List<Float>) {
        // Any missing form, guid, deformer or size mismatch ends the call without writing
        // anything.
        val baseForm = getWarpForm(part, Pair(1, 1)) ?: return
        val targetForm = getWarpForm(part, pair) ?: return
        val positions = buildPositions(baseForm, list) ?: return
        val guid = guidMap[part] ?: return
        val deformer = model.getDeformer(guid) ?: return
        val parentDeformer = model.getDeformer(deformer.targetDeformerGuid)
        // The positions are built in canvas space and mapped into the parent's local space; the
        // identity is used when there is no parent.
        val transform = parentDeformer?.createCanvasToLocalTransform ?: VectorTransform.identity()
        targetForm.setPositions(VectorTransform.VectorTransforms.transformFloats(transform, positions.toFloatArray()))
    }

    fun getWarpForm(part: FacePart, pair: Pair<Int, Int>): CWarpDeformerForm? {
        val guid = guidMap[part] ?: return null
        val deformer = model.getDeformer(guid) ?: return null
        // The inline map lets return null exit getWarpForm itself when either axis has no entry.
        val keys = Axis.values().map { axis ->
            val entry = deformer.keyformGrid.parameterEntries().firstOrNull { it.parameter.guid == getParamGuid(axis) } ?: return null
            // pair.first selects the key index on X and pair.second the key index on Y.
            val keyIndex = if (axis == Axis.X) pair.first else pair.second
            KeyOnParameter(entry.binding, keyIndex)
        }
        val key = KeyformGridAccessKey(keys)
        val gridIndex = deformer.keyformGrid.grid().findKeyform(key) ?: return null
        return deformer.source.getKeyForm(gridIndex.formGuid()) as? CWarpDeformerForm
    }

    fun getWarpForm(part: FacePart): CWarpDeformerForm? {
        val guid = guidMap[part] ?: return null
        val deformer = model.getDeformer(guid) as? CWarpDeformer ?: return null
        // Takes the middle keyform by list index, for example index 4 of 9.
        return deformer.source.keyforms[deformer.source.keyforms.size / 2] as CWarpDeformerForm
    }

    fun getDeltas(part: FacePart, pair: Pair<Int, Int>): List<Float>? {
        val form = getWarpForm(part, pair) ?: return null
        val points = form.getAllPointRefEx(model).map { it.getPosOnCanvas() }
        // Interleaves canvas positions as x0, y0, x1, y1 and so on, giving twice the point count.
        return MutableList(points.size * 2) { index ->
            val p = points[index / 2]
            if (index % 2 == 0) p.x else p.y
        }
    }

    fun createUndo(): GroupUndo {
        val group = GroupUndo()
        for (guid in guidMap.values) {
            if (guid == null) continue
            val deformer = model.getDeformer(guid) ?: continue
            // A deformer with no local name gets an empty string as its undo label.
            group += deformer.source.handler.createUndo_forAllEdit(deformer.source.localName ?: "")
        }
        return group
    }

    enum class Axis {
        X,
        Y
    }

    private fun getParamGuid(axis: Axis): CParameterGuid {
        return if (axis == Axis.X) paramGuidX else paramGuidY
    }

    private fun getKeyformEntry(deformer: ACDeformer, axis: Axis): ParameterBindingEntry? {
        return deformer.keyformGrid.parameterEntries().firstOrNull { it.parameter.guid == getParamGuid(axis) }
    }

    /**
     * Can still return null if adding the keys produced no matching entry.
     */
    private fun getOrCreateKeyformEntry(deformer: ACDeformer, axis: Axis): ParameterBindingEntry? {
        var entry = getKeyformEntry(deformer, axis)
        if (entry == null) {
            KeyformUtils.addParameterKeys(
                deformer.source as ACParameterControllableSource,
                KeyformUtils.ParameterKeys(getParamGuid(axis), defaultKeyValues.toList())
            )
            model.source.updateModelInstances()
            entry = getKeyformEntry(deformer, axis)
        }
        return entry
    }

    private fun buildPositions(form: CWarpDeformerForm, list: List<Float>): List<Float>? {
        // The grid has one more point than cells on each side, so row 2 and col 2 give 3×3 points,
        // and the list must then hold 18 values.
        val rows = form.source.row + 1
        val cols = form.source.col + 1
        if (list.size != rows * cols * 2 || list.size != form.positions.size) {
            return null
        }
        // A grid whose first x lies right of the second x gets the values reordered first
        val reordered = if (form.positions[0] > form.positions[2]) {
            GridOrder.reorder(list, cols, rows)
        } else {
            list
        }
        val coords = reordered.toFloatArray().toVector2List(2)
        val base = form.getAllPointRefEx(model).map { it.getPosOnCanvas() }
        if (coords.size != base.size) {
            return null
        }
        // The incoming values are offsets: a base point (100, 50) plus (2, -1) becomes (102, 49).
        val target = base.zip(coords).map { (basePoint, coord) -> basePoint.plus(coord) }
        val adjusted = transformGrid(target, cols, rows) ?: return null
        // Flattens the points back into x, y pairs in grid order.
        return MutableList(adjusted.size * 2) { index ->
            val point = adjusted[index / 2]
            if (index % 2 == 0) point.x else point.y
        }
    }

    private fun transformGrid(list: List<GVector2>, cols: Int, rows: Int): List<GVector2>? {
        if (list.size != cols * rows) {
            return null
        }
        // Rows are straightened first, and the columns are then processed on that result.
        return straightenColumns(straightenRows(list, cols, rows), cols, rows)
    }

    // For every run of four points in a row: if the two inner points lie on opposite sides
    // of the line through the outer two, their y is moved onto that line.
    private fun straightenRows(list: List<GVector2>, cols: Int, rows: Int): List<GVector2> {
        val result = list.toMutableList()
        for (row in 0 until rows) {
            // Each window covers four consecutive points, so 5 columns give windows starting at 0
            // and 1, and fewer than 4 columns give none.
            for (col in 0 until cols - 3) {
                val idx = row * cols + col
                val line = GLine(list[idx].x, list[idx].y, list[idx + 3].x, list[idx + 3].y)
                // A negative product means the inner points lie on opposite sides; a point exactly
                // on the line gives 0 and triggers nothing.
                if (line.signedDistance(list[idx + 1]) * line.signedDistance(list[idx + 2]) < 0f) {
                    // With a line from (0, 0) to (3, 3), inner points at x 1 and 2 get y 1 and 2.
                    result[idx + 1].y = line.yForX(list[idx + 1].x)
                    result[idx + 2].y = line.yForX(list[idx + 2].x)
                }
            }
        }
        return result
    }

    // Same as straightenRows along each column, adjusting x instead of y.
    private fun straightenColumns(list: List<GVector2>, cols: Int, rows: Int): List<GVector2> {
        val result = list.toMutableList()
        for (col in 0 until cols) {
            // Each window covers four vertically consecutive points, stepping by cols through the
            // row-major list.
            for (row in 0 until rows - 3) {
                val idx = row * cols + col
                val line = GLine(list[idx].x, list[idx].y, list[idx + 3 * cols].x, list[idx + 3 * cols].y)
                if (line.signedDistance(list[idx + cols]) * line.signedDistance(list[idx + 2 * cols]) < 0f) {
                    // Each inner x is set to where the line passes at that point's y.
                    result[idx + cols].x = line.xForY(list[idx + cols].y)
                    result[idx + 2 * cols].x = line.xForY(list[idx + 2 * cols].y)
                }
            }
        }
        return result
    }
}
