/*
 * Sets up the face controls for one of two slots, chosen by primary, whose flag and slider maps
 * live in the companion object and outlive each controller. bindWindow may offer a reset, builds
 * contexts from the slot's stored values and bindings from those contexts, and applies every face
 * part inside an undo group while the slot's flag is set. Then it opens the dialog. captureValues
 * writes the contexts' values back to the slot.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.ui.window.AppDialog
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.undo.GroupUndo
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption
import javax.swing.JOptionPane
import app.text.Messages

class AutoFaceController(
    private val model: CModel,
    private val editMode: CModelingEditMode_Main,
    private val layout: AutoFaceLayout,
    private val primary: Boolean,
) : FaceWindowListener {

    private var contexts: Map<FaceSliderPart, FaceContext> = emptyMap()
    private var bindings: List<AutoFaceBinding> = emptyList()

    override fun bindWindow(dialog: AppDialog?) {
        // On refusal, the given dialog, if any, is shown again and nothing else runs.
        if (!confirmStart()) {
            if (dialog != null) dialog.show2(BoundsKeyManager.BoundsKey.AutoMoveFaceDeformerDialog)
            return
        }

        // A cleared flag means this slot was already applied; resetting defaults here sets it
        // again, so the block below reapplies everything.
        if (!flag()) {
            model.source.updateModelInstances()
            if (!layout.isYReady || UUOption.instance.confirmYesNoOnFrame(Messages.translate("CUB3-3589"))) resetDefaults(primary)
        }

        contexts = FaceMapBuilder.build(this, editMode, selectedXMap(), selectedYMap())
        bindings = AutoFaceBindingBuilder.build(contexts, layout, primary)

        if (flag()) {
            val undo = editMode.beginEdit(Messages.translate("CUB3-3577"))
            // If the layout does not commit, the edit closes, no dialog opens and the flag stays
            // set.
            if (!layout.commitUndo(undo)) {
                editMode.endEdit()
                return
            }

            applyParts(FacePart.entries.toTypedArray(), undo)
            // Undo or redo of this group sets the flag again, so the next bindWindow repeats the
            // application.
            undo.addUndoRedoListener { setFlag(true) }
            editMode.endEdit()

            JOptionPane.showMessageDialog(GuiUtils.topWindow, Messages.translate("CUB3-3590"))
            setFlag(false)
        }

        // Ear bindings are re-targeted to the face
        bindings.filter { it.getKey() == FacePart.LEFT_EAR || it.getKey() == FacePart.RIGHT_EAR }
            .forEach { it.refresh(FacePart.FACE) }

        AutoFaceDialog.open(
            dialog,
            editMode.completePack,
            model,
            contexts,
            primary,
        )
    }

    fun captureValues() {
        // A part with no context falls back to 10, even the nose Y entries whose default is 0.
        val selectedX = FaceSliderPart.entries.associateWith { contexts[it]?.primaryValue ?: 10 }
        val selectedY = FaceSliderPart.entries.associateWith { contexts[it]?.secondaryValue ?: 10 }
        if (primary) {
            primaryXValues = selectedX
            primaryYValues = selectedY
        } else {
            secondaryXValues = selectedX
            secondaryYValues = selectedY
        }
    }

    fun applyParts(parts: Array<FacePart>, undo: GroupUndo) {
        undo += layout.getUndo()
        refreshBindings(parts)
    }

    private fun refreshBindings(parts: Array<FacePart>) {
        // Each binding checks the parts itself, and the model is then refreshed and repainted
        // once.
        bindings.forEach { it.applyIfTargeted(parts) }

        model.source.updateModelInstances()
        model.source.document?.completePack?.repaintCanvas()
    }

    private fun confirmStart(): Boolean {
        // Asked only when both slots still have their flags set and the layout's X is ready; yes
        // resets both slots, no aborts bindWindow.
        if (primaryFlag && secondaryFlag && layout.isXReady) {
            if (!UUOption.instance.confirmYesNoOnFrame(Messages.translate("CUB3-3591"))) return false
            resetAll()
        }

        return true
    }

    private fun flag() = if (primary) primaryFlag else secondaryFlag

    private fun setFlag(value: Boolean) {
        if (primary) {
            primaryFlag = value
        } else {
            secondaryFlag = value
        }
    }

    private fun selectedXMap() = if (primary) primaryXValues else secondaryXValues

    private fun selectedYMap() = if (primary) primaryYValues else secondaryYValues

    companion object {

        /**
         * A set flag means the slot's one-time application in bindWindow is still pending.
         */
        private var primaryFlag: Boolean = true
        private var secondaryFlag: Boolean = true
        private var primaryXValues: Map<FaceSliderPart, Int> = FaceSliderPart.entries.associateWith { 10 }
        private var secondaryXValues: Map<FaceSliderPart, Int> = FaceSliderPart.entries.associateWith { 10 }
        /**
         * Builds a new map on each read, with 0 for NOSE_MINUS and NOSE_PLUS and 10 for every
         * other part.
         */
        private val defaultYValues
            get() = FaceSliderPart.entries.associateWith { if (it == FaceSliderPart.NOSE_MINUS || it == FaceSliderPart.NOSE_PLUS) 0 else 10 }
        private var primaryYValues: Map<FaceSliderPart, Int> = defaultYValues
        private var secondaryYValues: Map<FaceSliderPart, Int> = defaultYValues

        fun resetDefaults(primary: Boolean) {
            if (primary) {
                primaryFlag = true
                primaryXValues = FaceSliderPart.entries.associateWith { 10 }
                primaryYValues = defaultYValues
            } else {
                secondaryFlag = true
                secondaryXValues = FaceSliderPart.entries.associateWith { 10 }
                secondaryYValues = defaultYValues
            }
        }

        fun resetAll() {
            resetDefaults(true)
            resetDefaults(false)
        }
    }
}
