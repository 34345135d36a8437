package com.telvifen.cubism.doc.model.deformer.autoface

import app.text.Messages
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.model.param.CParameter
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.type.CDeformerGuid
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.window.AppDialog
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption

/**
 * The dialog that starts the face sliders: it takes the warp deformer of each face part, the
 * parameters of the head's horizontal (X) and vertical (Y) angle and the side to make, then hands
 * them to an [AutoFaceController]. The slider dialog shows it again when it closes.
 */
class AutoMoveFaceDeformerDialog(private val model: CModel, private val editMode: CModelingEditMode_Main) {

    /** An entry of a combo box: [value], shown as [label]. */
    private class Choice<T>(val value: T?, private val label: String) {
        override fun toString(): String = label
    }

    /**
     * Each part gets its own box listing every warp deformer, with "-" (null) first so the part
     * can be left out.
     */
    private val deformerBoxes: Map<FacePart, CComboBox<Choice<CDeformerGuid>>> = FacePart.entries.associateWith {
        val warps = model.source.allDeformers.filterIsInstance<CWarpDeformerSource>()
        CComboBox(listOf(Choice<CDeformerGuid>(null, "-")) + warps.map { Choice(it.guid, it.nameOrIdString) })
    }

    private val paramXBox = parameterBox()
    private val paramYBox = parameterBox()

    /** true: the X side (primary), false: the Y side. */
    private val sideBox = CComboBox(listOf(Choice(true, "X"), Choice(false, "Y")))

    private val dialog: AppDialog = AppDialog.Builder(GuiUtils.getCFrame()).apply {
        setTitle(Messages.identity("Auto Move Face Deformer"))
        okButton { start() }
        cancelButton { true }
    }.build().also { it.setMainWidget(buildContent()) }

    fun show() {
        dialog.pack()
        dialog.show(BoundsKeyManager.BoundsKey.AutoMoveFaceDeformerDialog)
    }

    /**
     * Each call makes a new box, so X and Y are separate boxes listing the same parameters in
     * model order.
     */
    private fun parameterBox(): CComboBox<Choice<CParameter>> =
        CComboBox(model.parameterSet.parameters.map { Choice(it, it.source.nameOrShortIdString) })

    private fun buildContent(): CHBox = CHBox().apply {
        +CSpacer(10)
        +CVBox().apply {
            +CSpacer(height = 10)
            // The rows follow FacePart entry order, which associateWith keeps.
            for ((part, box) in deformerBoxes) +row(part.name, box)
            +row("X", paramXBox)
            +row("Y", paramYBox)
            +row("", sideBox)
            +CSpacer(height = 10)
        }
        +CSpacer(10)
    }

    private fun row(label: String, box: CComboBox<*>): CHBox = CHBox().apply {
        +CLabel(label)
        +CSpacer(10)
        +box
    }

    /**
     * Starts the sliders with the chosen deformers; false (the dialog stays open) when no deformer
     * or no two different parameters are chosen.
     */
    private fun start(): Boolean {
        // Parts left on "-" are dropped, and at least one part must remain.
        val guidMap = deformerBoxes.mapNotNull { (part, box) -> box.getSelectedItem()?.value?.let { part to it } }.toMap()
        val paramX = paramXBox.getSelectedItem()?.value
        val paramY = paramYBox.getSelectedItem()?.value
        // === compares identity. Both boxes hold the same parameter objects, so picking the same
        // entry in both is rejected.
        if (guidMap.isEmpty() || paramX == null || paramY == null || paramX === paramY) {
            UUOption.showInformation(Messages.identity("Choose the deformers of the face parts and two parameters."))
            return false
        }
        // Falls back to the X side when nothing is selected.
        val primary = sideBox.getSelectedItem()?.value ?: true
        // The controller takes over this window. Returning true closes the dialog, and the slider
        // dialog shows it again when it closes.
        AutoFaceController(model, editMode, AutoFaceLayout(model, guidMap, paramX, paramY), primary).bindWindow(dialog)
        return true
    }
}
