package com.telvifen.cubism.doc.model.extension.deformerOriginalShape

import app.text.Messages
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.deformer.RotationDeformerFactory
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformer
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerForm
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformer
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm
import com.telvifen.cubism.doc.model.extension.ACExtension
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.undo.GroupUndo
import com.telvifen.util.UUOption
import java.time.ZonedDateTime

/**
 * Records a deformer's calculated shape as its original shape, kept in an extension. It can later
 * write that shape back into the current keyform.
 */
object DeformerOriginalShapeHandler {

    /**
     * Finds the original shape extension of a deformer.
     *
     * @param source deformer source
     *
     * @return the extension, or null
     */
    fun findExtension(source: ACDeformerSource): CDeformerOriginalShapeExtension? {
        // Only the first matching extension is returned.
        for (e in source.extensions) {
            if (e is CDeformerOriginalShapeExtension) {
                return e
            }
        }
        return null
    }

    /**
     * Returns the recorded original shape of a deformer.
     *
     * @param source deformer source
     *
     * @return the original shape, or null if none is recorded
     */
    fun originalShapeOf(source: ACDeformerSource): ACDeformerOriginalShape? {
        return findExtension(source)?.originalShape
    }

    /**
     * Records the current calculated shape of the deformer as its original shape.
     *
     * @param deformer target deformer
     * @param undo undo group to add to
     * @param forceRecord true records even when auto refresh is locked
     * @param isDeformerCreated true when recording right after the deformer was created
     */
    fun recordOriginalShape(deformer: ACDeformer, undo: GroupUndo, forceRecord: Boolean = false, isDeformerCreated: Boolean = false) {
        val extension = findExtension(deformer.source)
        // The calculated form and scale are read before anything changes, and these are the values
        // recorded.
        val form = deformer.calculatedForm
        val totalScale = deformer.calculatedTotalScale

        // The undo entry is added before the extension or shape is touched, so it captures the
        // state from before the record.
        undo += DeformerOriginalShapeUndo(deformer.source)
        if (extension != null) {
            if (extension.originalShape == null) {
                extension.originalShape = ACDeformerOriginalShape.create(deformer.source)
            }
            // At this point originalShape is non-null because of the creation just above.
            applyShape(extension.originalShape!!, form, totalScale, forceRecord, isDeformerCreated)
        } else {
            val new = CDeformerOriginalShapeExtension.create(deformer.source)
            applyShape(new.originalShape!!, form, totalScale, forceRecord, isDeformerCreated)
        }
    }

    /**
     * Records the original shape only while the deformer has no keys.
     *
     * @param deformer target deformer
     */
    fun recordIfUnkeyed(deformer: ACDeformer) {
        // first() throws if the keyform grid holds no keyforms. A deformer counts as unkeyed only
        // when it has no bindings and no morph targets.
        val isUnkeyedV1 = deformer.source.keyformGridSource.keyformsOnGrid.first().keyform.bindings
                .isEmpty()
        // recordIfUnkeyed passes neither flag, so a record made here is marked AFTER_KEY_ADDED.
        val isUnkeyedV2 = deformer.source.keyformMorphTargets.isEmpty()
        if (isUnkeyedV1 && isUnkeyedV2) {
            // A fresh GroupUndo is used here, so this record is not part of any edit the user can
            // undo.
            recordOriginalShape(deformer, GroupUndo())
        }
    }

    private fun applyShape(shape: ACDeformerOriginalShape, form: ACForm?, totalScale: Float, forceRecord: Boolean, isDeformerCreated: Boolean) {
        // A shape with auto refresh locked is left unchanged unless the record is forced. The undo
        // entry from the caller has already been added in that case.
        if (!forceRecord && shape.autoRefreshIsAvailable.not()) {
            return
        }

        when (shape) {
            is RotationDeformerOriginalShape -> {
                val form = form as CRotationDeformerForm
                // A rotation shape stores only its origin, as one x, y pair.
                shape.positions = listOf(form.originX, form.originY).toFloatArray()
                shape.baseAngle = form.source.baseAngle
                shape.globalAngle = form.angle_forRotation
                shape.globalScale = totalScale
                // The radius is stored times the total scale. For example, radius 50 at total
                // scale 2 is stored as 100, and the restore divides it by the new key scale.
                shape.circleRadiusTimesScale = form.source.circleRadiusOnCanvas * totalScale
                shape.handleLength = form.source.handleLengthOnCanvas
                shape.isReflectX = form.isReflectX
                shape.isReflectY = form.isReflectY
            }
            is WarpDeformerOriginalShape -> {
                val form = form as CWarpDeformerForm
                // The positions are cloned, so later edits to the form do not change the record.
                shape.positions = form.positions.clone()
                shape.col = form.source.col
                shape.row = form.source.row

            }

        }

        when {
            // forceRecord wins over isDeformerCreated when both are true.
            forceRecord ->
                shape.creationMethod = ACDeformerOriginalShape.CreationMethod.MANUAL
            isDeformerCreated.not() ->
                shape.creationMethod = ACDeformerOriginalShape.CreationMethod.AFTER_KEY_ADDED
            else ->
                shape.creationMethod = ACDeformerOriginalShape.CreationMethod.DEFORMER_CREATED
        }
        // The time is stamped only when the shape was actually written, since a locked shape
        // returns above.
        shape.lastUpdatedTime = ZonedDateTime.now()
    }

    /**
     * Removes the original shape of a deformer, recording an undo step.
     *
     * @param source deformer source
     * @param undo undo group to add to
     */
    fun removeOriginalShape(source: ACDeformerSource, undo: GroupUndo) {
        // The undo entry is added even when the deformer has no extension to remove.
        undo += DeformerOriginalShapeUndo(source)
        removeExtension(source)
    }

    /**
     * Removes the original shape extension from a deformer.
     *
     * @param source deformer source
     */
    private fun removeExtension(source: ACDeformerSource) {
        // Does nothing when the deformer has no original shape extension.
        val extension = findExtension(source) ?: return
        source.removeExtension(extension)
    }

    /**
     * Removes the original shapes of all deformers after confirmation.
     */
    fun removeAllOriginalShapes(mainMode: CModelingEditMode_Main) {
        // Without a current model the method returns before asking for confirmation.
        val model = mainMode.currentModel ?: return
        // If the user cancels, the method returns before any edit begins, so no undo step is
        // created.
        if (!UUOption.instance.confirmYesCancelOnFrame(Messages.instance.translate("CUB3-4044"))) {
            return
        }

        val undo = mainMode.beginEdit(Messages.instance.translate("CUB3-0839"))
        // Every deformer in the model is cleared, not only the selected ones.
        model.allDeformers.forEach { deformer ->
            removeOriginalShape(deformer.source, undo)
        }
        mainMode.endEdit {
            model.source.updateModelInstances()
            mainMode.completePack.repaintCanvas()
        }
    }

    /**
     * Records the original shapes of the selected deformers and locks their auto refresh.
     */
    fun lockSelectedOriginalShapes(mainMode: CModelingEditMode_Main) {
        val model = mainMode.currentModel ?: return
        // With nothing selected, no edit is started.
        if (mainMode.selector.selectedDeformers.isEmpty()) {
           return
        }

        val undo = mainMode.beginEdit(Messages.instance.translate("CUB3-0839"))
        mainMode.selector.selectedDeformers.forEach { source ->
            val deformer = model.getDeformer(source.guid) ?: return@forEach
            // forceRecord is true, so shapes that are already locked are still re-recorded before
            // being locked again.
            recordOriginalShape(deformer, undo, true)
            // The lock is applied after the forced record, so the new values are the ones locked.
            originalShapeOf(deformer.source)?.lockAutoRefresh()
        }
        mainMode.endEdit {
            model.source.updateModelInstances()
            mainMode.completePack.repaintCanvas()
        }
    }



    /**
     * Restores the recorded original shapes into the current keyforms of the given deformers.
     *
     * @param targetSources deformers to restore
     * @param undo undo group to add to
     */
    fun applyOriginalShapes(mainMode: CModelingEditMode_Main, targetSources: List<ACDeformerSource>, undo: GroupUndo) {
        val model = mainMode.currentModel ?: return
        if (targetSources.isEmpty()) {
            return
        }

        // Parents are restored before their descendants. A child's calculated form depends on its
        // parents, and the model is updated after each deformer. Unrelated deformers are ordered
        // by their number of parents.
        val src = targetSources.sortedWith { a, b -> compareByAncestry(a, b) }
        // These three lists become the report shown at the end. Deformers skipped silently are in
        // none of them.
        val skippedDeformers = mutableListOf<ACDeformerSource>()
        val noOriginalDeformers = mutableListOf<ACDeformerSource>()
        val execFailedWarpDeformers = mutableListOf<ACDeformerSource>()

        src.forEach {
            val orignalShape = originalShapeOf(it)
            when {
                orignalShape == null -> noOriginalDeformers.add(it)
                // Shapes that exist but are not available are skipped without being reported.
                orignalShape.isAvailable.not() -> Unit
                else -> {
                    // A source with no live deformer or no current keyform is skipped without
                    // being reported.
                    val deformer = model.getDeformer(it.guid) ?: return@forEach

                    val keyform = deformer.currentKeyform ?: return@forEach

                    val form = keyform
                    // The keyform undo is added before any field changes. A rotation deformer
                    // skipped just below still has this undo entry recorded.
                    undo += deformer.source.handler.createUndo_forKeyformEdit()

                    when (deformer) {
                        is CRotationDeformer -> {
                            // a parent scaled down to almost nothing makes the restore meaningless
                            if (hasCollapsedParent(model, deformer)) {
                                skippedDeformers.add(deformer.source)
                                return@forEach
                            }
                            val orignalShape = orignalShape as RotationDeformerOriginalShape
                            val form = form as CRotationDeformerForm

                            // These are read before the base angle or the form changes, so both
                            // corrections use the state from before the restore.
                            val globalAngle = deformer.calculatedForm.angle_forRotation
                            val globalScale = deformer.calculatedTotalScale

                            // restore the base angle and compensate the key angle for its change
                            val angleOffset = orignalShape.baseAngle - deformer.source.baseAngle
                            // The offset is taken before this assignment, while the current base
                            // angle still holds its old value.
                            deformer.source.baseAngle = normalizeNegativeZero(orignalShape.baseAngle)

                            // Worked example: with key angle 10, recorded global angle 30, current
                            // global angle 40 and a base angle raised by 5, the key angle becomes
                            // 10 + 30 - 40 - 5 = -5. The result is that the global angle returns
                            // to its recorded value.
                            form.angle = normalizeNegativeZero(form.angle + orignalShape.globalAngle - globalAngle - angleOffset)
                            // The key scale is multiplied by the ratio of recorded to current
                            // total scale. For example, 1.0 * (2.0 / 4.0) = 0.5, which halves the
                            // scale to bring the total back to the recorded value.
                            form.scale = form.scale * (orignalShape.globalScale / globalScale)

                            val shapePositions = orignalShape.positions
                            // Positions are stored flat as x, y pairs. zip stops at the shorter
                            // list, so extra points on either side are left unmoved.
                            val positions = List(shapePositions.size / 2) { GVector2(shapePositions[it * 2], shapePositions[it * 2 + 1]) }
                            form.getAllPointRefEx(model).zip(positions).forEach { (pointRefEx, pos) ->
                                pointRefEx.moveToOnCanvas(pos)
                            }
                            // The recorded value is radius times total scale. Dividing by the new
                            // key scale gives back an on-canvas radius. This must run after
                            // form.scale is updated above.
                            deformer.source.circleRadiusOnCanvas = orignalShape.circleRadiusTimesScale / form.scale
                            deformer.source.handleLengthOnCanvas = orignalShape.handleLength
                            form.isReflectX = orignalShape.isReflectX
                            form.isReflectY = orignalShape.isReflectY

                        }
                        is CWarpDeformer -> {
                            val orignalShape = orignalShape as WarpDeformerOriginalShape
                            val form = form as CWarpDeformerForm

                            val oldCol = deformer.source.col
                            val oldRow = deformer.source.row
                            // The point count differs when the current grid size no longer matches
                            // the recorded one. The deformer is still restored through grid
                            // conversion, and it is also listed in the report.
                            val hasClosedGrid = oldCol != orignalShape.col || oldRow != orignalShape.row

                            if (hasClosedGrid) {
                                // A grid-size mismatch is reported even though the restore still
                                // goes ahead below.
                                execFailedWarpDeformers += deformer.source
                            }

                            val newPositions = when {
                                hasClosedGrid ->
                                    // grid size changed: convert the recorded points to the current grid
                                    RotationDeformerFactory.convertGrid(orignalShape.positions, oldCol, oldRow, orignalShape.col, orignalShape.row)
                                else ->
                                    orignalShape.positions
                            }


                            val positions = List(newPositions.size / 2) { GVector2(newPositions[it * 2], newPositions[it * 2 + 1]) }
                            form.getAllPointRefEx(model).zip(positions).forEach { (pointRefEx, pos) ->
                                pointRefEx.moveToOnCanvas(pos)
                            }
                        }
                    }
                    // update Deformer
                    model.source.updateModelInstances()
                }
            }
        }


        val msg = StringBuilder()
        if (skippedDeformers.isNotEmpty()) {
            msg.append(Messages.instance.translate("CUB3-4045") + "\n")
            msg.append(skippedDeformers.joinToString(",") { it.nameOrIdString })
            msg.append("\n\n")
        }
        if (noOriginalDeformers.isNotEmpty()) {
            msg.append(Messages.instance.translate("CUB3-4046") + "\n")
            msg.append(noOriginalDeformers.joinToString(",") { it.nameOrIdString })
            msg.append("\n\n")
        }
        if (execFailedWarpDeformers.isNotEmpty()) {
            msg.append(Messages.instance.translate("CUB3-4047") + "\n")
            msg.append(execFailedWarpDeformers.joinToString(",") { it.nameOrIdString })
            msg.append("\n\n")
        }

        // An information dialog appears only when at least one list has entries. Each list becomes
        // a translated heading followed by comma-separated names.
        if (msg.isNotEmpty()) {
            UUOption.instance.showInformationOnFrame(msg.toString())
        }
    }

    private fun hasCollapsedParent(model: CModel, deformer: ACDeformer): Boolean {
        // All ancestors are checked, not only the direct parent. An ancestor with no live deformer
        // is ignored.
        deformer.source.allParentDeformers.forEach {
            val parent = model.getDeformer(it.guid)
            // A parent whose total scale is at or below 0.01 counts as collapsed. This is a check
            // on a parent's scale, not on the deformer's own scale.
            if (parent != null && parent.calculatedTotalScale <= 0.01f) {
                return true
            }
        }
        return false
    }

    /**
     * Sets a copy of the given original shape on a deformer; null removes it.
     */
    fun setOriginalShape(source: ACDeformerSource, originalShape: ACDeformerOriginalShape?) {
        val ex = findExtension(source)
        when {
            originalShape == null ->
                removeExtension(source)
            ex == null -> {
                val new = CDeformerOriginalShapeExtension.create(source)
                // The incoming shape's values are copied into the new extension's shape rather
                // than sharing the caller's object.
                new.originalShape!!.copyFrom(originalShape)
            }
            ex.originalShape == null ->
                ex.originalShape = originalShape.reflectCopy() as ACDeformerOriginalShape
            else ->
                ex.originalShape!!.copyFrom(originalShape)
        }
    }

    // turns -0.0f into 0.0f
    /** 元形状の読み書き ([originalShapeOf] / [setOriginalShape]) */
    object DeformerOriginalShapeAccess {
        /**
         * Plain delegates to the handler's own reading and writing of the original shape.
         */
        fun originalShapeOf(source: ACDeformerSource): ACDeformerOriginalShape? = DeformerOriginalShapeHandler.originalShapeOf(source)

        fun setOriginalShapeOf(source: ACDeformerSource, originalShape: ACDeformerOriginalShape?) =
            setOriginalShape(source, originalShape)
    }

    /**
     * Float comparison treats both zeros as equal, so either zero comes back as positive 0.0f.
     * Other values pass through unchanged.
     */
    private fun normalizeNegativeZero(value: Float) = if (value == -0.0f) 0.0f else value

    // true when b is among the parents of a
    private fun isAncestor(a: ACDeformerSource, b: ACDeformerSource): Boolean {
        // Ancestry is matched by guid, not by object identity.
        return a.allParentDeformers.any { it.guid == b.guid }
    }

    // orders parents before their children
    private fun compareByAncestry(a: ACDeformerSource, b: ACDeformerSource): Int {
        return when {
            a.guid == b.guid -> 0
            // When b is an ancestor of a, the result is positive, so a sorts after b.
            isAncestor(a, b) -> 1
            isAncestor(b, a) -> -1
            else -> a.allParentDeformers.count().compareTo(b.allParentDeformers.count())
        }
    }

}
