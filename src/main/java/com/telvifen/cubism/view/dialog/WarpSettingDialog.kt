/*
 * Dialog that makes a warp deformer. It shares its target rows with the rotation deformer dialog
 * through createTargetContent and adds a row for the grid division and a row for the Bezier
 * division. It keeps the suggested name in step with the model until the user types one. On apply
 * it works out the placement and bounds, creates the deformer inside one undoable edit, and moves
 * every target under it.
 */
package com.telvifen.cubism.view.dialog

import app.text.Messages
import com.telvifen.cubism.doc.model.deformer.RotationDeformerFactory
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CDialog

/**
 * ワープデフォーマの作成ダイアログ: a warp deformer (of the chosen divisions) is made over the
 * bounds of the target (the part chosen, the selected deformers, or under the parent deformer
 * chosen); the targets go under it.
 */
class WarpSettingDialog : AbstractDeformerDialog(Messages.identity("WarpSettingDialog")) {

    /** The division of the grid (its points) and of the Bezier curves, across and down. */
    private val columnBox = CComboBox((1..10).toList()).apply { setSelectedItem(5, false) }
    /**
     * Both grid boxes offer 1 to 10 and start at 5. Both Bezier boxes offer 1 to 5 and start at 2.
     * In each row the column box comes before the row box.
     */
    private val rowBox = CComboBox((1..10).toList()).apply { setSelectedItem(5, false) }
    private val bezierColumnBox = CComboBox((1..5).toList()).apply { setSelectedItem(2, false) }
    private val bezierRowBox = CComboBox((1..5).toList()).apply { setSelectedItem(2, false) }

    override val boundsKey: BoundsKeyManager.BoundsKey
        get() = BoundsKeyManager.BoundsKey.AppCtrl_Modeling_3

    override fun createContent(pack: CECompletePack, dialog: CDialog): CVBox {
        targetComboBox.setOnSelected(WarpNameUpdater(pack, this, targetComboBox))
        // The shared target rows come first; the two division rows are appended below them.
        val content = createTargetContent(this)
        content.add(CHBox().also {
            it.add(createLabel(Messages.identity("division")))
            it.add(createNarrowSpacer())
            it.add(columnBox)
            it.add(createNarrowSpacer())
            it.add(rowBox)
        })
        content.add(CHBox().also {
            it.add(createLabel(Messages.identity("bezier")))
            it.add(createNarrowSpacer())
            it.add(bezierColumnBox)
            it.add(createNarrowSpacer())
            it.add(bezierRowBox)
        })
        return content
    }

    override fun refreshView(pack: CECompletePack) {
        // Once the name has been edited, refreshes leave it alone.
        if (isNameEdited) return
        val document = pack.currentDoc as? CModelingDocument ?: return
        val main = document.currentEditMode as? CModelingEditMode_Main ?: return
        nameField.setText(generateDeformerName(main, document.modelSource, CWarpDeformerSource::class.java))
    }

    override fun applyToDocument(pack: CECompletePack) {
        val document = pack.currentDoc as? CModelingDocument ?: return
        val main = document.currentEditMode as? CModelingEditMode_Main ?: return
        val model = main.currentModel ?: return
        // The placement gives the parent part, the target deformer and the children. The rect is
        // the bounds of the art meshes among the children, or the whole canvas when there are
        // none.
        val placement = placementOf(this, main, model)
        val rect = boundsOf(model, placement.children, document)
        // The edit begins before creation, so the new deformer and each child's retargeting join
        // the same undo step.
        val undo = main.beginEdit(Messages.identity("WarpSettingDialog"))
        // The fallbacks 5, 5, 2 and 2 equal the boxes' starting selections, for when a box returns
        // no item.
        val (deformer, created) = RotationDeformerFactory.createWarpDeformer(
            model, nameField.getText(), placement.parentPart, -1, placement.targetDeformerGuid,
            columnBox.getSelectedItem() ?: 5, rowBox.getSelectedItem() ?: 5,
            bezierColumnBox.getSelectedItem() ?: 2, bezierRowBox.getSelectedItem() ?: 2, rect)
        undo += created
        // The model instances and deformers are updated with the new deformer before any child is
        // moved under it.
        model.source.updateModelInstances()
        ModelUpdater.updateDeformers(model, model.parameterSet)
        for (child in placement.children) undo += child.handler.changeTargetDeformer(model, deformer.guid)
        main.endEditDefault()
        // Instances are updated again after the edit ends so they reflect the moved children, and
        // then the canvas is repainted.
        model.source.updateModelInstances()
        pack.repaintCanvas()
    }
}
