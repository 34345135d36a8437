package com.telvifen.cubism.doc.modeling.ui.guide

import app.text.Messages
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.util.GuideComboPanel
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.WindowModality
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.LambdaUndo

/**
 * The guides of the modeling canvas: adding them ([addGuide]) and the dialog that adds and
 * deletes the guides of the current model ([show]).
 */
class GuideHelper {

    private var dialog: CDialog? = null

    /**
     * Shows the guide dialog over [window] for the current model of [pack]; the dialog is kept and
     * shown again on later calls.
     */
    fun show(window: CWindow, pack: CECompletePack) {
        // Later calls reuse the first dialog, which keeps the window and pack of the first call.
        val d = dialog ?: createDialog(window, pack).also { dialog = it }
        d.show()
    }

    private fun createDialog(window: CWindow, pack: CECompletePack): CDialog {
        val dialog = CDialog(window, Messages.identity("Guides"), WindowModality.MODELESS)
        // Asking for the model throws when the current document is not a modeling document.
        val combo = GuideComboPanel { currentModel(pack) ?: throw IllegalStateException("no model document") }
        // Positions from 0 to 100000 canvas pixels.
        val position = CSlidableFloat(0f, 0f, 100000f)
        dialog.contentPane = CVBox().apply {
            +CHBox().apply {
                +CLabel(Messages.identity("Position"))
                +position
                +CButton(Messages.identity("Add")).also {
                    it.addOnAction {
                        val doc = pack.currentDoc as? CModelingDocument ?: return@addOnAction
                        // Begun here and ended after addGuide, so the guide is added within one
                        // edit.
                        val undo = doc.currentEditMode.beginEdit(Messages.identity("Add Guide"))
                        addGuide(pack, combo.guideType, position.value, undo)
                        doc.currentEditMode.endEdit()
                        combo.refresh()
                    }
                }
            }
            +CHBox().apply {
                +combo
                +CButton(Messages.identity("Delete")).also {
                    it.addOnAction {
                        // Nothing selected: nothing is deleted.
                        val index = combo.selectedGuideIndex ?: return@addOnAction
                        // getOrNull leaves the list unchanged when the index is past its end.
                        removeGuides(pack) { guides -> guides.getOrNull(index)?.let { g -> guides.remove(g) } }
                        combo.refresh()
                    }
                }
                +CButton(Messages.identity("Delete All")).also {
                    it.addOnAction {
                        removeGuides(pack) { guides -> guides.clear() }
                        combo.refresh()
                    }
                }
            }
        }
        dialog.pack()
        return dialog
    }

    private fun currentModel(pack: CECompletePack): CModel? =
        (pack.currentDoc as? CModelingDocument)?.modelSource?.currentInstance

    /** Changes the guides of the current model by [change], as one edit. */
    private fun removeGuides(pack: CECompletePack, change: (MutableList<CGuide_Modeling>) -> Unit) {
        val doc = pack.currentDoc as? CModelingDocument ?: return
        val guides = doc.modelSource.guides
        val undo = doc.currentEditMode.beginEdit(Messages.identity("Delete Guide"))
        undo += changeGuides(guides, change)
        // The canvas is repainted after the edit ends.
        doc.currentEditMode.endEdit { pack.repaintCanvas() }
    }

    companion object {
        /**
         * Adds a guide of [type] at [position] to the model of the current document; the change
         * goes into [undo] when one is given.
         */
        fun addGuide(pack: CECompletePack, type: CGuide_Modeling.GuideType, position: Float, undo: GroupUndo?) {
            val doc = pack.currentDoc as? CModelingDocument ?: return
            // The change is made at once; with a null [undo] it stays but cannot be undone.
            val edit = changeGuides(doc.modelSource.guides) { it.add(CGuide_Modeling(type, position)) }
            undo?.plusAssign(edit)
            // Repaints the canvas when the edit is undone or redone.
            undo?.addUndoRedoListener { pack.repaintCanvas() }
            pack.repaintCanvas()
        }

        /** Changes the guides of [guides] by [change]; the returned undoable takes the change back. */
        private fun changeGuides(guides: CGuidesSetting, change: (MutableList<CGuide_Modeling>) -> Unit): ACUndoable {
            val list = guides.guidesModeling
            // Snapshots before and after the change: adding g2 to [g1] gives before [g1] and after
            // [g1, g2]. Undo refills the same list with before, and redo refills it with after, so
            // anything else holding the list sees the change.
            val before = ArrayList(list)
            change(list)
            val after = ArrayList(list)
            return LambdaUndo("Guides", list, { l -> l.clear(); l.addAll(before) }, { l -> l.clear(); l.addAll(after) })
        }
    }
}
