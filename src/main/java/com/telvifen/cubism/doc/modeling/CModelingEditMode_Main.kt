package com.telvifen.cubism.doc.modeling

import app.text.Messages
import com.telvifen.cubism.appCtrlImpl.ModelingActions
import com.telvifen.cubism.appCtrlImpl.ui.copyParamSet.ParamValueInfo
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathPointRef
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathForm
import com.telvifen.cubism.doc.model.extension.deformerOriginalShape.DeformerOriginalShapeHandler
import com.telvifen.cubism.doc.model.extension.meshGenerator.CMeshGeneratorExtension
import com.telvifen.cubism.doc.model.deformer.autoface.AutoMoveFaceDeformerDialog
import com.telvifen.cubism.doc.model.interpolator.KeyOnParameter
import com.telvifen.cubism.doc.model.interpolator.KeyformBindingSource
import com.telvifen.cubism.doc.model.interpolator.KeyformGridAccessKey
import com.telvifen.cubism.doc.model.interpolator.WeightedKeyform
import com.telvifen.cubism.doc.modeling.editor.DeformerTargetEditor
import com.telvifen.cubism.doc.modeling.ui.artPath.ArtPathBrushSettingDialog
import com.telvifen.cubism.doc.modeling.ui.artPath.ArtPathLinePicker
import com.telvifen.cubism.doc.modeling.util.ArtPathContourFitter
import com.telvifen.cubism.doc.modeling.util.ArtPathFromArtMesh
import com.telvifen.cubism.doc.modeling.util.ArtPathLineSampler
import com.telvifen.cubism.doc.modeling.util.ArtPathPointInserter
import com.telvifen.cubism.doc.modeling.util.ModelingUtil_CopyAndPaste
import com.telvifen.cubism.doc.modeling.util.GuideComboPanel
import com.telvifen.cubism.doc.modeling.util.ReflectSettings
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.AutoMeshUtil
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.MeshSymmetry
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.ui.event.AdjustmentPhase
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UUConfig
import com.telvifen.util.UUOption
import jp.lanlanex.ui.event.UiEvent
import com.telvifen.cubism.doc.model.deformer.DeformerCommands
import com.telvifen.cubism.doc.model.deformer.RotationDeformerFactory
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.util.inversionofmovement.InversionOfMovementDialogKeys
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.graphics3d.type.GRectF
import javax.swing.ButtonGroup
import javax.swing.JComboBox
import javax.swing.JRadioButton
import javax.swing.JOptionPane
import jp.lanlanex.util.InputDialogs

/**
 * The modeling mode of a [CModelingDocument]: objects of the model are selected, edited, copied
 * and pasted here. Its edits go into the document's undo history.
 */
class CModelingEditMode_Main(
    completePack: CECompletePack,
    doc: CModelingDocument
) : CModelingEditMode_Base(completePack, doc) {

    override val editModeName: String = "Modeling"

    @HideInInspector
    override val selector: CModelingSelector_Main = CModelingSelector_Main(doc)

    /**
     * The JVM name avoids a clash with the getter of the selector property.
     */
    @JvmName("selectorFunc")
    fun getSelector(): CModelingSelector_Main = selector

    @HideInInspector
    override val treeAccess: TreeAccess = EditModeTreeAccess(this, editModeName)

    /** Changes the target deformers of objects, as edits of this mode. */
    @HideInInspector
    val cmd_deformer: DeformerTargetEditor = DeformerTargetEditor(this)

    /**
     * The parameter values of the edited model, by parameter id. Setting it poses the model with
     * the values whose ids it has.
     */
    override var paramValueInfo: ParamValueInfo?
        get() {
            // This is null while no view has made a model instance.
            val model = currentModel ?: return null
            val map = HashMap<String, Float>()
            // Values are keyed by the parameter id string, so they can be applied to another model
            // with the same ids.
            for (parameter in model.parameterSet.parameters) map[parameter.id.idString] = parameter.value
            return ParamValueInfo(map)
        }
        set(value) {
            val model = currentModel ?: return
            // A null value is ignored, and the pose stays as it is.
            if (value == null) return
            for ((id, v) in value.idMap) {
                // Ids the model does not have are skipped.
                model.parameterSet[id]?.value = v
            }
            // The parameter set is marked updated once, after all values are applied.
            model.parameterSet.setUpdated()
        }

    /**
     * Ends the edit (confirmed) and runs [updateFunc] even when no edit was open, so that the
     * views are refreshed in every case.
     */
    fun endEditAlways(updateFunc: (UiEvent) -> Unit): Boolean {
        // This is read before endEdit closes the edit.
        val wasEditing = isEditing()
        val recorded = endEdit(false, updateFunc)
        // With no edit open, endEdit does not run the update, so it is run here directly. With an
        // edit open it is not run twice.
        if (!wasEditing) updateFunc(UiEvent(this, false, true))
        return recorded
    }

    /**
     * Closes the open edit (recorded: its undo listeners refresh the views) and marks the document
     * as changed.
     */
    fun notifyEdited() {
        // Unlike the endEdit override, this marks the document as changed even when nothing was
        // recorded.
        endEdit()
        updateLastModifiedTime()
        completePack.updateProject()
    }

    /** Shows the state of the model again: inspector and canvas. */
    fun updateView() {
        completePack.updateInspector()
        completePack.repaintCanvas()
    }

    /**
     * Closes the open edit with [action] as its update (run now and after each undo and redo of
     * it), then shows the state of the model again.
     */
    fun updateView(action: (UiEvent) -> Unit) {
        // The update runs now and again after each undo and redo of this edit.
        endEdit(updateFunc = action)
        updateView()
    }

    //------------------------------------------------------------
    // clipboard
    //------------------------------------------------------------

    override fun copyOrCut(isCut: Boolean) = ModelingUtil_CopyAndPaste.copyOrCut(this, isCut)

    /**
     * The paste runs to completion before this returns.
     */
    override fun paste() = SwingTaskRunner.runSynchronously(CopyHandler(this))

    /** Copies the shapes of the selected objects. */
    fun copyShape() = ModelingUtil_CopyAndPaste.copyShape(this)

    /** Pastes the copied shapes onto the selected objects (choosing the pairs when ambiguous). */
    fun pasteShape() = ModelingUtil_CopyAndPaste.pasteShape(this, false)

    /** Blends the copied shapes into the selected objects with a weight set in a dialog. */
    fun blendShape() = ModelingUtil_CopyAndPaste.pasteShape(this, true)

    //------------------------------------------------------------
    // selection
    //------------------------------------------------------------

    /** Deletes the selected objects. */
    override fun delete() {
        val model = currentModel ?: return
        val sources = selector.getSelectedObjects()
        // With nothing selected no edit is opened, so no empty undo step appears.
        if (sources.isEmpty()) return
        val undo = beginEdit("Delete")
        undo += doc.modelSource.handler.removeObjects(sources, model)
        // The selection is cleared before the update runs, so the refresh never shows removed
        // objects as selected.
        selector.clearSelection()
        // True tells fireModelChanged that objects were removed.
        endEdit { doc.fireModelChanged(true) }
    }

    /** Clears the selected points; when none is selected, the selection. */
    override fun escape() {
        val hadPoints = selector.getSelected().any { it.clearOneLevelSelection() }
        // When no selected item reported cleared points, the whole object selection is cleared.
        if (!hadPoints) selector.clearSelection()
        completePack.updateManager.updateSelectionBySelectorSelected(this, true, true)
        completePack.repaintCanvas()
    }

    /**
     * Selects every object on the canvas that can be edited (shown and not locked). Parts are not
     * objects of the canvas (their hit test never finds them).
     */
    override fun selectAll() {
        // Objects shown only through visible parents, and not locked themselves or through any
        // parent, are selectable.
        val objects = doc.modelSource.allObjects.filter { it !is CPartSource && it.isVisibleInHierarchy() && !isLockedInHierarchy(it) }
        selector.clearAndAddAllSelected(objects.map { it.selection })
        completePack.updateManager.updateSelectionBySelectorSelected(this, true, true)
        completePack.repaintCanvas()
    }

    /** Takes the hidden and the locked objects out of the selection. */
    override fun deselectInvisibleAndLockObjects() {
        for (source in selector.getSelectedObjects()) {
            // Objects hidden or locked through a parent are removed as well.
            if (!source.isVisibleInHierarchy() || isLockedInHierarchy(source)) selector.removeSelected(source.selection)
        }
        completePack.updateManager.updateSelectionBySelectorSelected(this, true, true)
        completePack.repaintCanvas()
    }

    /**
     * An object counts as locked if it or any parent is locked.
     */
    private fun isLockedInHierarchy(source: ACParameterControllableSource): Boolean =
        source.isLocked || source.getAllParents().any { it.isLocked }

    //------------------------------------------------------------
    // shapes
    //------------------------------------------------------------

    /**
     * Mirrors the selected points (all the points of the selected objects when none is) about the
     * centre of their bounds on the canvas: horizontally, vertically or both; with the axis of the
     * paste settings ([ReflectSettings]) or of the mesh symmetry for those modes.
     */
    fun reflect(axis: ModelingActions.AxisMode) {
        val model = currentModel ?: return
        val objects = selector.getAllSelectedObjects(model)
        if (objects.isEmpty()) return
        val selectedPoints = selector.getSelectedPoints()
        // With no points selected, every point of the selected objects is used. Otherwise only the
        // selected ones are.
        val points = objects.flatMap { it.allPointRefEx }.filter { selectedPoints.isEmpty() || it in selectedPoints }
        if (points.isEmpty()) return
        // Positions are read before any point moves, so the centre and each mirror use the unmoved
        // shape.
        val positions = points.map { it.getPosOnCanvas() }
        // This is the centre of the bounds, not the mean. For x values 10, 30 and 80 the centre is
        // 45, and 10 mirrors to 80.
        val cx = (positions.maxOf { it.x } + positions.minOf { it.x }) / 2f
        val cy = (positions.maxOf { it.y } + positions.minOf { it.y }) / 2f
        val name = Messages.identity("Reflect")
        val undo = beginEdit(name)
        // Each object's keyform undo is taken before its points move.
        for (obj in objects) undo += obj.source.handler.createUndo_forKeyformEdit(name)
        points.forEachIndexed { i, point ->
            val p = positions[i]
            val mirrored = when (axis) {
                ModelingActions.AxisMode.HORIZONTAL -> GVector2(2 * cx - p.x, p.y)
                ModelingActions.AxisMode.VERTICAL -> GVector2(p.x, 2 * cy - p.y)
                ModelingActions.AxisMode.BOTH -> GVector2(2 * cx - p.x, 2 * cy - p.y)
                // The dialog and mesh-symmetry modes use their own axis and ignore cx and cy.
                ModelingActions.AxisMode.WITH_DIALOG -> ReflectSettings.setting().reflect(p)
                ModelingActions.AxisMode.AXIS_FOR_MESH_EDIT -> MeshSymmetry.mirrorPoint(p)
            }
            point.moveToOnCanvas(mirrored)
        }
        // This update is also rerun after undo and redo of the edit.
        endEdit {
            doc.modelSource.updateModelInstances()
            completePack.repaintCanvas()
        }
    }

    /** Generates the meshes of the selected art meshes again with their mesh generator settings. */
    fun autoGenerateMesh() {
        // A mesh that never had one gets a generator with the default setting, as the mesh editor's does.
        val generators = selector.selectedArtMeshes.map { source ->
            source.findExtension<CMeshGeneratorExtension>() ?: CMeshGeneratorExtension(source).also { source.addExtension(it) }
        }
        // With no art mesh selected, only a message is shown.
        if (generators.isEmpty()) {
            UUOption.showInformationOnFrame(Messages.translate("CUB3-0024"))
            return
        }
        // Meshes that just got a default generator are regenerated too.
        AutoMeshUtil.updateMeshFromInspector_inModelingMode(completePack, AdjustmentPhase.UPDATED_DIRECTLY, generators)
    }

    //------------------------------------------------------------
    // deformers
    //------------------------------------------------------------

    /** Deletes the selected deformers with the objects they move. */
    fun commandDeleteDeformerAndChildren() = deleteSelectedDeformers(true)

    /** Deletes the selected deformers; the objects they moved keep their place under the deformers above. */
    fun command_deleteDeformerAndSetParam() = deleteSelectedDeformers(false)

    private fun deleteSelectedDeformers(withChildren: Boolean) {
        val model = currentModel ?: return
        val deformers = selector.selectedDeformers
        if (deformers.isEmpty()) return
        val undo = beginEdit(Messages.identity("Delete Deformer"))
        undo += doc.modelSource.handler.removeObjects(deformers, model, withChildren)
        selector.clearSelection()
        endEdit { doc.fireModelChanged(true) }
    }

    /** Gives the selected deformers (all when none is) the original shapes recorded for them. */
    fun restoreOriginalShape() {
        // With no deformer selected, every deformer of the model is restored.
        val targets = selector.selectedDeformers.ifEmpty { doc.modelSource.allDeformers }
        // Nothing is opened when the model has no deformers.
        if (targets.isEmpty()) return
        val undo = beginEdit(Messages.translate("CUB3-0839"))
        DeformerOriginalShapeHandler.applyOriginalShapes(this, targets, undo)
        endEdit {
            doc.modelSource.updateModelInstances()
            completePack.repaintCanvas()
        }
    }

    /** Records the shapes of the selected deformers as their original shapes. */
    fun updateDeformerOriginalShape() = DeformerOriginalShapeHandler.lockSelectedOriginalShapes(this)

    /** Deletes the original shapes of all deformers (after asking). */
    fun deleteDeformerOriginalShape() = DeformerOriginalShapeHandler.removeAllOriginalShapes(this)

    //------------------------------------------------------------
    // art paths
    //------------------------------------------------------------

    /** Opens the dialog that picks the line information of art meshes for art paths. */
    fun command_openLineInfoPickDialog(pack: CECompletePack) = ArtPathLinePicker.show(pack)

    fun command_showArtPathBrushSettingDialog(pack: CECompletePack) = ArtPathBrushSettingDialog.show(pack)

    /**
     * Sets the width of the selected control points of the selected art paths (all their points
     * when none is selected) in the current keyform.
     */
    fun command_editWidthArtPathControlPoint(pack: CECompletePack, width: Float) {
        val model = currentModel ?: return
        val paths = selector.getAllSelectedObjects(model).filterIsInstance<CArtPath>()
        if (paths.isEmpty()) return
        // Only art-path points count, matched by control point id. An empty set means every point.
        val selectedIds = selector.getSelectedPoints().mapNotNull { (it as? ArtPathPointRef)?.sourcePoint?.ctrlPtId }.toSet()
        val name = Messages.identity("Art Path Width")
        val undo = beginEdit(name)
        for (path in paths) {
            // Paths whose current keyform is not an art-path form are skipped and get no undo.
            val form = path.currentKeyform as? CArtPathForm ?: continue
            undo += path.source.handler.createUndo_forKeyformEdit(name)
            for (point in form.positions) {
                if (selectedIds.isEmpty() || point.ctrlPtId in selectedIds) point.width = width
            }
        }
        endEdit {
            doc.modelSource.updateModelInstances()
            pack.repaintCanvas()
        }
    }

    /**
     * Shows the objects' new state in the palette that lists them: the parts palette with [parts],
     * the deformer palette without; [ignoreExpand] keeps the rows' expansion as it is.
     */
    fun setTarget(parts: Boolean, ignoreExpand: Boolean) {
        // ignoreExpand is passed to the palette as its update flag.
        if (parts) completePack.updatePartPalette(ignoreExpand) else completePack.updateDeformerPalette(ignoreExpand)
    }
    /** Makes a closed art path along each outline of each selected art mesh. */
    fun command_generateArtPath_indivisually(pack: CECompletePack) = ArtPathFromArtMesh.generateIndividually(this, pack)

    /** Makes closed art paths along the outline of the selected art meshes taken together. */
    fun command_generateArtPath_collect(pack: CECompletePack) = ArtPathFromArtMesh.generateCollectively(this, pack)

    /** Inserts a control point midway between all neighbouring control points of the selected art paths. */
    fun command_insertInterArtPathPoints_toAll(pack: CECompletePack) = ArtPathPointInserter.insert(this, pack, false)

    /** Inserts a control point midway between neighbouring selected control points of the selected art paths. */
    fun command_insertInterArtPathPoints_toSelectedPoints(pack: CECompletePack) = ArtPathPointInserter.insert(this, pack, true)

    /** Moves the control points of the selected art paths onto the outline of the region art meshes. */
    fun command_fitArtMeshContour(pack: CECompletePack) = ArtPathContourFitter.fit(this, pack)

    /** Adds control points to the selected art paths where the outline of the region art meshes has vertices near them. */
    fun command_addNearCtrlPointForSelectedArtMeshCounter(pack: CECompletePack) = ArtPathContourFitter.addNearPoints(this, pack)

    /** Moves the control points of the selected art paths to the middle of the line drawn in the line art meshes. */
    fun command_calibrateArtPathCtrlPoint(pack: CECompletePack) = ArtPathLineSampler.apply(this, pack, ArtPathLineSampler.Pick.POSITION)

    /** Takes the colour, opacity and width of the line under the control points of the selected art paths. */
    fun command_pickArtMeshLineInfo(pack: CECompletePack) = ArtPathLineSampler.apply(this, pack, ArtPathLineSampler.Pick.LINE_INFO)

    /** Takes the colour of the line art meshes under the control points of the selected art paths. */
    fun command_pickArtMeshColorForArtPath(pack: CECompletePack) = ArtPathLineSampler.apply(this, pack, ArtPathLineSampler.Pick.COLOR)

    /** Takes the opacity of the line art meshes under the control points of the selected art paths. */
    fun command_pickArtMeshAlphaForArtPath(pack: CECompletePack) = ArtPathLineSampler.apply(this, pack, ArtPathLineSampler.Pick.ALPHA)

    /** Sets the width of the control points of the selected art paths to the width of the line under them. */
    fun command_estimateLineWidth(pack: CECompletePack) = ArtPathLineSampler.apply(this, pack, ArtPathLineSampler.Pick.WIDTH)

    /**
     * Makes the corner keyforms of the selected objects that are bound to two parameters from the
     * keyforms on the two axes: the form at keys (i, j) becomes form(i, base) + form(base, j) -
     * form(base, base), the base key of each parameter being the one nearest its default value.
     */
    fun autoBlend_4Corner() {
        // Only objects bound to exactly two parameters are blended.
        val sources = selector.getSelectedObjects().filter { it.keyformGridSource.keyformBindings.size == 2 }
        if (sources.isEmpty()) return
        val name = Messages.identity("Auto Blend 4 Corner")
        val undo = beginEdit(name)
        for (source in sources) {
            val grid = source.keyformGridSource
            // b0 and b1 follow the binding order of the grid.
            val (b0, b1) = grid.keyformBindings
            val base0 = baseKeyIndex(b0)
            val base1 = baseKeyIndex(b1)
            fun keyform(i: Int, j: Int) = grid.findKeyform(KeyformGridAccessKey(listOf(KeyOnParameter(b0, i), KeyOnParameter(b1, j))))
            // Objects without a keyform at the base keys are left untouched and get no undo.
            val center = keyform(base0, base1) ?: continue
            undo += source.handler.createUndo_forKeyformEdit(name)
            for (i in b0.keys.indices) for (j in b1.keys.indices) {
                // Keyforms on either axis line are inputs and are never rewritten. With 3 by 3
                // keys and base (1, 1), only the four corners change.
                if (i == base0 || j == base1) continue
                val onAxis0 = keyform(i, base1) ?: continue
                val onAxis1 = keyform(base0, j) ?: continue
                val target = keyform(i, j)?.let { source.findKeyForm(it.keyformKey) } ?: continue
                // Each point becomes A + B − C. With the base at x 100, the first axis at 110 and
                // the second at 95, the corner becomes 105.
                target.blendKeyforms(source, listOf(
                    WeightedKeyform(onAxis0, 1f), WeightedKeyform(onAxis1, 1f), WeightedKeyform(center, -1f)
                ))
            }
        }
        endEdit {
            doc.modelSource.updateModelInstances()
            completePack.repaintCanvas()
        }
    }

    /**
     * Opens the dialog that makes the keyforms of the face parts' warp deformers for the head's
     * angle with the face sliders ([AutoMoveFaceDeformerDialog]).
     */
    fun autoMoveFaceDeformer() {
        val model = currentModel ?: return
        AutoMoveFaceDeformerDialog(model, this).show()
    }

    /** The index of the key of [binding] nearest the default value of its parameter. */
    private fun baseKeyIndex(binding: KeyformBindingSource): Int {
        // A binding without a parameter uses 0. Keys -30, 0 and 30 with default 0 give index 1.
        // Ties go to the first, and no keys give 0.
        val default = binding.parameterOrNull?.defaultValue ?: 0f
        return binding.keys.indices.minByOrNull { Math.abs(binding.keys[it] - default) } ?: 0
    }

    //------------------------------------------------------------
    // keyform tools
    //------------------------------------------------------------

    /**
     * Inverts the movement of the selected objects along [parameter]: each keyform bound to it is
     * mirrored across an axis, horizontally (about a vertical line) or vertically, placed at the
     * model's centre, at a guide or at the origin of a rotation deformer (asked in a dialog whose
     * choices are kept in the settings). Each point takes, mirrored, the movement from the keyform
     * at the key nearest the default value of the point that lies at its mirror image there.
     */
    fun command_inversionOfMovement(pack: CECompletePack, parameter: CParameterSource?) {
        val param = parameter ?: return
        val model = currentModel ?: return
        // Only objects with a binding on this parameter take part.
        val sources = selector.getSelectedObjects().filter { it.keyformGridSource.findKeyformBinding(param.guid) != null }
        if (sources.isEmpty()) {
            UUOption.showInformationOnFrame(Messages.identity("Select the objects that have keyforms on the parameter."))
            return
        }
        val keys = InversionOfMovementDialogKeys
        val direction = GuideComboPanel { model }
        // The dialog starts with the choices saved by the last confirmed run.
        direction.verticalButton.isSelected = UUConfig.get<Boolean>(keys.verticalKey, false)
        direction.refresh()
        // The saved guide index is 0-based and the combo text is 1-based, so saved 0 selects "1".
        direction.guideComboBox.jComboBox.selectedItem = (UUConfig.get<Int>(keys.guideNoKey, 0) + 1).toString()
        val centre = JRadioButton(Messages.identity("Model Center"), UUConfig.get<Boolean>(keys.radioUseModelCenterKey, true))
        val guide = JRadioButton(Messages.identity("Guide"), UUConfig.get<Boolean>(keys.radioUseGuideKey, false))
        val rotation = JRadioButton(Messages.identity("Rotation Deformer"), UUConfig.get<Boolean>(keys.radioUseRotationDeformerKey, false))
        ButtonGroup().apply { add(centre); add(guide); add(rotation) }
        val rotations = model.source.allDeformers.filterIsInstance<CRotationDeformerSource>()
        val deformer = JComboBox(rotations.map { it.nameOrIdString }.toTypedArray())
        // A saved deformer not found gives -1, which leaves the combo with no selection.
        deformer.selectedIndex = rotations.indexOfFirst { it.guid.toString() == UUConfig.get<String>(keys.useDeformerGuidKey, "") }
        val answer = JOptionPane.showConfirmDialog(null, arrayOf<Any>(direction.jComponent, centre, guide, rotation, deformer),
            Messages.identity("Inversion of Movement"), JOptionPane.OK_CANCEL_OPTION)
        // A cancelled dialog changes nothing and saves no choices.
        if (answer != JOptionPane.OK_OPTION) return
        val horizontal = direction.horizontalButton.isSelected
        val axis = when {
            // A missing guide choice becomes -1, which getOrNull turns into null.
            guide.isSelected -> model.source.guides.guidesModeling.getOrNull(direction.selectedGuideIndex ?: -1)?.position
            // The rotation deformer's origin is the only point of its calculated form; single()
            // throws if there is not exactly one.
            rotation.isSelected -> rotations.getOrNull(deformer.selectedIndex)
                ?.let { model.getDeformer(it.guid)?.calculatedForm?.getAllPointRefEx(model)?.single()?.posOnCanvas() }
                ?.let { if (horizontal) it.x else it.y }
            else -> if (horizontal) model.source.canvas.pixelWidth / 2f else model.source.canvas.pixelHeight / 2f
        }
        // Without an axis, nothing is edited and no choice is saved.
        if (axis == null) {
            UUOption.showInformationOnFrame(Messages.identity("Choose the guide or the rotation deformer of the axis."))
            return
        }
        // Choices are stored only once an axis has been found.
        UUConfig.set(keys.horizontalKey, horizontal)
        UUConfig.set(keys.verticalKey, !horizontal)
        UUConfig.set(keys.radioUseModelCenterKey, centre.isSelected)
        UUConfig.set(keys.radioUseGuideKey, guide.isSelected)
        UUConfig.set(keys.radioUseRotationDeformerKey, rotation.isSelected)
        direction.selectedGuideIndex?.let { UUConfig.set(keys.guideNoKey, it) }
        rotations.getOrNull(deformer.selectedIndex)?.let { UUConfig.set(keys.useDeformerGuidKey, it.guid.toString()) }
        // With axis 1024, a horizontal mirror takes x 1000 to 1048.
        val mirror = { p: GVector2 -> if (horizontal) GVector2(2 * axis - p.x, p.y) else GVector2(p.x, 2 * axis - p.y) }

        val name = Messages.identity("Inversion of Movement")
        val undo = beginEdit(name)
        for (source in sources) {
            val grid = source.keyformGridSource
            val binding = grid.findKeyformBinding(param.guid) ?: continue
            val base = baseKeyIndex(binding)
            // An object without a deformer transform is mirrored in its local coordinates as they
            // are.
            val transform = model.getDeformerTransform(source.targetDeformerGuid) ?: ITransformBetweenLocalAndCanvas.identity
            undo += source.handler.createUndo_forKeyformEdit(name)
            for (onGrid in grid.keyformsOnGrid) {
                // Keyforms not on this parameter are skipped, and the base keyform itself stays as
                // it is.
                val key = onGrid.accessKey.keyOf(param.guid) ?: continue
                if (key.keyIndex == base) continue
                // The base form is looked up at the same keys of the other parameters.
                val baseForm = grid.findKeyform(onGrid.accessKey.with(KeyOnParameter(binding, base)))
                    ?.let { source.findKeyForm(it.keyformKey) } ?: continue
                val form = source.findKeyForm(onGrid.keyformKey) ?: continue
                val basePoints = baseForm.allPointRef.map { transform.transformLocalToCanvas(it.pos)!! }
                val points = form.allPointRef
                // All positions are read before any point moves, so the loop reads only unmoved
                // positions.
                val moved = points.map { transform.transformLocalToCanvas(it.pos)!! }
                points.forEachIndexed { i, point ->
                    val b = basePoints.getOrNull(i) ?: return@forEachIndexed
                    val image = mirror(b)
                    // basePoints is not empty here, because b was found in it.
                    val j = basePoints.indices.minByOrNull { basePoints[it].distance(image) }!!
                    // The moved point is b plus the mirrored movement of the point at the mirror
                    // image. With axis 100, b (90, 0), base point (110, 0) moved to (115, 5), the
                    // result is (85, 5).
                    val p = b + mirror(moved[j]) - mirror(basePoints[j])
                    // The result goes back to local coordinates before it is set.
                    point.moveToOnLocal(transform.transformCanvasToLocal(p)!!)
                }
            }
        }
        endEdit {
            doc.modelSource.updateModelInstances()
            pack.repaintCanvas()
        }
    }

    /** Enlarges the grids of the selected warp deformers about their centres by a percentage asked, in all keyforms. */
    fun expandWarpDeformer() {
        // Only warp deformers among the selection are scaled.
        val warps = selector.selectedDeformers.filterIsInstance<CWarpDeformerSource>()
        if (warps.isEmpty()) {
            UUOption.showInformationOnFrame(Messages.identity("Select the warp deformers to expand."))
            return
        }
        scaleKeyforms(warps, Messages.identity("Expand Warp Deformer"), "120")
    }

    /** Scales the selected art meshes about their centres by a percentage asked, in all keyforms. */
    fun resizeArtMeshWithScale() {
        val meshes = selector.selectedArtMeshes
        if (meshes.isEmpty()) {
            UUOption.showInformationOnFrame(Messages.identity("Select the art meshes to resize."))
            return
        }
        scaleKeyforms(meshes, Messages.identity("Resize Art Mesh"), "100")
    }

    /** Asks a percentage and scales every keyform of [sources] about the centre of its points, as one edit. */
    private fun scaleKeyforms(sources: List<ACParameterControllableSource>, name: String, initial: String) {
        // Cancelling returns null, and nothing is edited.
        val text = InputDialogs.showNumberInputDialog(null, "$name (%)", true, JOptionPane.QUESTION_MESSAGE, initial, 1, 5000) ?: return
        // An entered 150 becomes a scale of 1.5.
        val scale = text.toFloat() / 100f
        val undo = beginEdit(name)
        for (source in sources) {
            undo += source.handler.createUndo_forKeyformEdit(name)
            for (form in source.keyforms) {
                val points = form.allPointRef
                // Keyforms without points are skipped.
                if (points.isEmpty()) continue
                // Each keyform scales about the centre of its own local bounds. For x from 0 to
                // 200 at 120%, 0 moves to -20 and 200 to 220.
                val cx = (points.maxOf { it.pos.x } + points.minOf { it.pos.x }) / 2f
                val cy = (points.maxOf { it.pos.y } + points.minOf { it.pos.y }) / 2f
                for (p in points) p.moveToOnLocal(GVector2(cx + (p.pos.x - cx) * scale, cy + (p.pos.y - cy) * scale))
            }
        }
        endEdit {
            doc.modelSource.updateModelInstances()
            completePack.repaintCanvas()
        }
    }

    /**
     * Makes a warp deformer for each part among the selected objects (around the selected objects of
     * that part, which are put under it), as one edit, then opens [AutoMoveFaceDeformerDialog] to give
     * the new face deformers their angle keyforms.
     */
    fun autoCreateFaceDeformer() {
        val model = currentModel ?: return
        // Parts are never wrapped; only objects inside them are.
        val targets = selector.getSelectedObjects().filter { it !is CPartSource }
        if (targets.isEmpty()) {
            UUOption.showInformationOnFrame(Messages.identity("Select the objects of the face parts."))
            return
        }
        val source = model.source
        val name = Messages.identity("Auto Create Face Deformer")
        val undo = beginEdit(name)
        // One deformer is made per parent part. Objects without a parent form one group named
        // after the fallback name.
        for ((part, group) in targets.groupBy { it.parent }) {
            // The new deformer goes under the target deformer of the group's first object.
            val parentGuid = group.first().targetDeformerGuid
            // Objects without an instance in the model add no points.
            val points = group.flatMap { t ->
                model.getObject(t.guid)?.allPointRefEx?.map { it.getPosOnCanvas() } ?: emptyList()
            }
            // A group without points gets no deformer and no undo.
            if (points.isEmpty()) continue
            val deformerName = source.handler.makeUniqueName(part?.nameOrIdString ?: Messages.identity("Face"))
            val (deformer, addUndo) = RotationDeformerFactory.createWarpDeformer(
                model, deformerName, part, 0, parentGuid, 5, 5, 2, 2, GRectF(points)
            )
            undo += addUndo
            // Deformers are recalculated before objects are moved under the new one.
            ModelUpdater.updateDeformers(model, model.parameterSet)
            for (t in group) DeformerCommands.setTargetDeformer(model, t, deformer.guid, undo, true)
        }
        endEdit {
            source.updateModelInstances()
            completePack.repaintCanvas()
        }
        // The dialog opens after this edit is closed, so its edits are separate, and it opens even
        // when no deformer was made.
        AutoMoveFaceDeformerDialog(model, this).show()
    }
}
