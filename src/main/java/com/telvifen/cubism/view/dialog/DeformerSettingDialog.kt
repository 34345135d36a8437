package com.telvifen.cubism.view.dialog

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.deformer.RotationDeformerFactory
import com.telvifen.cubism.doc.model.deformer.autoDeformerCreate.AutoDeformerUtil
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.doc.selection.VectorTransform
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CDeformerGuid
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CDialog

/**
 * 回転デフォーマの作成ダイアログ: a rotation deformer is made around the target (the part chosen,
 * the selected deformers, or under the parent deformer chosen); the targets go under it.
 */
class DeformerSettingDialog : AbstractDeformerDialog(Messages.identity("DeformerSettingDialog")) {

    override val boundsKey: BoundsKeyManager.BoundsKey
        get() = BoundsKeyManager.BoundsKey.CEViewMenu_Model

    override fun createContent(pack: CECompletePack, dialog: CDialog): CVBox {
        targetComboBox.setOnSelected(DeformerNameUpdater(pack, this, targetComboBox))
        return createTargetContent(this)
    }

    override fun refreshView(pack: CECompletePack) {
        // Once the user has edited the name, refreshing leaves it alone.
        if (isNameEdited) return
        val document = pack.currentDoc as? CModelingDocument ?: return
        val main = document.currentEditMode as? CModelingEditMode_Main ?: return
        nameField.setText(generateDeformerName(main, document.modelSource, CRotationDeformerSource::class.java))
    }

    override fun applyToDocument(pack: CECompletePack) {
        val document = pack.currentDoc as? CModelingDocument ?: return
        val main = document.currentEditMode as? CModelingEditMode_Main ?: return
        val model = main.currentModel ?: return
        val placement = placementOf(this, main, model)
        // Only art meshes among the children count toward the bounds.
        val rect = boundsOf(model, placement.children, document)
        // Rect x 100, y 200, width 40, height 60 gives the origin (120, 230).
        val center = GVector2(rect.x + rect.width / 2f, rect.y + rect.height / 2f)
        // The creation and the retargets are recorded into this one edit until endEditDefault.
        val undo = main.beginEdit(Messages.identity("DeformerSettingDialog"))
        val (deformer, created) = RotationDeformerFactory.createRotationDeformer(
            model, nameField.getText(), origin = center,
            parentPart = placement.parentPart, targetDeformerGuid = placement.targetDeformerGuid)
        undo += created
        // The instances and deformers are refreshed between creating the deformer and moving the
        // children under it.
        model.source.updateModelInstances()
        ModelUpdater.updateDeformers(model, model.parameterSet)
        for (child in placement.children) undo += child.handler.changeTargetDeformer(model, deformer.guid)
        main.endEditDefault()
        // Refreshed again after the edit ends, with the children under the new deformer.
        model.source.updateModelInstances()
        pack.repaintCanvas()
    }
}

/** Where a new deformer goes (its part and parent deformer) and what goes under it. */
internal class DeformerPlacement(
    val parentPart: CPartSource?,
    val targetDeformerGuid: CDeformerGuid,
    val children: List<ACParameterControllableSource>
)

/** The rows of the target choices (name, target part, deformers, parent deformer) of a deformer dialog. */
internal fun createTargetContent(dialog: AbstractDeformerDialog): CVBox {
    val box = CVBox()
    /**
     * Each row is added to the box as it is made, so the call order sets the row order.
     */
    fun row(vararg widgets: com.telvifen.ui.CWidget) = CHBox().also { r -> widgets.forEach { r.add(it) }; box.add(r) }
    row(dialog.createLabel(Messages.identity("name")), dialog.createNarrowSpacer(), dialog.nameField)
    box.add(dialog.createTallSpacer())
    row(dialog.partRadio, dialog.createNarrowSpacer(), dialog.targetComboBox)
    row(dialog.createWideSpacer(), dialog.enableCheck)
    row(dialog.createWideSpacer(), dialog.childCheck)
    row(dialog.deformerRadio)
    row(dialog.rootRadio, dialog.createNarrowSpacer(), dialog.deformerComboBox)
    box.add(dialog.createShortSpacer())
    return box
}

/**
 * The placement chosen in [dialog]. パーツ: the new deformer goes into the chosen part, over the
 * selected objects (with the option, over every object of the part; with the sub-option, of its
 * sub-parts too); デフォーマ: over the selected deformers; 親デフォーマ指定: under the chosen
 * deformer, over the selected objects. Without a chosen parent, it goes under the common parent
 * deformer of what goes under it.
 */
internal fun placementOf(dialog: AbstractDeformerDialog, main: CModelingEditMode_Main, model: CModel): DeformerPlacement {
    val selected = main.selector.selectedObjects
    val parts = model.source.allObjects.filterIsInstance<CPartSource>()
    // The chosen name is mapped to a key and matched against part ids; no match gives null.
    val chosenPart = dialog.findKeyByName(dialog.targetComboBox.getSelectedItem()).let { key -> parts.firstOrNull { it.id.toString() == key } }
    val children: List<ACParameterControllableSource>
    val parentPart: CPartSource?
    var target: CDeformerGuid? = null
    when {
        dialog.targetButtonGroup.isSelected(dialog.deformerRadio.model) -> {
            // Only the selected deformers go under it; they keep the part of the first one, else
            // the chosen part.
            children = selected.filterIsInstance<ACDeformerSource>()
            parentPart = children.firstOrNull()?.parent ?: chosenPart
        }
        dialog.targetButtonGroup.isSelected(dialog.rootRadio.model) -> {
            // Parts never go under a deformer.
            children = selected.filter { it !is CPartSource }
            parentPart = chosenPart
            // Null when no deformer is chosen, which falls back to the common parent below.
            target = dialog.deformerComboBox.getSelectedItem()?.guid
        }
        else -> {
            parentPart = chosenPart
            // The part option only counts when a part is chosen.
            children = if (parentPart != null && dialog.enableCheck.isSelected()) {
                objectsOf(parentPart, dialog.childCheck.isSelected())
            } else {
                selected.filter { it !is CPartSource }
            }
        }
    }
    if (target == null) {
        // Used only when all children share one target; mixed targets or no children give the
        // root. Two meshes under A and one under B give the root.
        target = children.groupBy(DeformerTargetGuidMapper).keys.singleOrNull() as? CDeformerGuid ?: CDeformerGuid.root()
    }
    return DeformerPlacement(parentPart, target, children)
}

private fun objectsOf(part: CPartSource, withSubParts: Boolean): List<ACParameterControllableSource> =
    part.children.flatMap { child ->
        when {
            // Objects are taken directly; sub-parts add their objects only with the option, never
            // themselves.
            child !is CPartSource -> listOf(child)
            withSubParts -> objectsOf(child, true)
            else -> emptyList()
        }
    }

/** The bounds of the art meshes among [children] (the whole canvas when there are none). */
internal fun boundsOf(model: CModel, children: List<ACParameterControllableSource>, document: CModelingDocument): GRectF {
    val guids = children.map { it.guid }.toSet()
    val meshes = model.allArtMeshes.filter { it.guid in guids }
    if (meshes.isNotEmpty()) return AutoDeformerUtil.getBounds(meshes, VectorTransform.DEFAULT.identity())
    // With no art meshes, for example deformers only, the whole canvas from (0, 0) is used, so the
    // origin is the canvas centre.
    val size = document.modelSource.canvas.toCSize()
    return GRectF(0f, 0f, size.width.toFloat(), size.height.toFloat())
}
