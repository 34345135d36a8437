/*
 * Writes the names and IDs edited in the dialog back to the parameter groups, as one undoable edit
 * on the current modeling edit mode. The list is the dialog's flat table data with three entries
 * per row (No, Name, ID), in the same order as groups. After endEdit it refreshes the palette and
 * marks the document modified. If there is no modeling view or edit mode, or the edit mode has
 * another type, it only logs an error.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import app.text.Messages
import com.telvifen.cubism.doc.model.id.CParameterGroupId
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Base
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.parameter.ParameterPalette
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.log.AppLogger

internal class ApplyParamGroupEditsAction(
    private val palette: ParameterPalette,
    private val dialog: OkCancelDialog,
    private val groups: List<CParameterGroup>,
    private val list: ArrayList<Any>,
) : Function0<Unit> {
    override fun invoke() {
        applyParamGroupEdits()
    }

    /**
     * Dialogの「OK」が押された時の実行メソッド
     */
    fun applyParamGroupEdits() {
        // 編集するコンポーネントを設定
        val docC = palette.pack.currentViewContext as? CEViewContext_ModelingView
        val modelDoc: CModelingDocument? = docC?.doc
        modelDoc?.currentEditMode?.let { editMode ->
            val modelC: CModelingEditMode_Base = editMode as? CModelingEditMode_Base ?: run {
                AppLogger.error(
                    "newParam ok -> parameter is not available " + "in currentEditMode " + editMode.javaClass
                )
                // Leaves the whole method, so the null edit-mode log at the end is skipped.
                return
            }
            val undoer = modelC.beginEdit(Messages.translate("CUB3-0710"))

            // i is the start of the current row; for the second group (i = 3) the name is read
            // from list[4] and the ID from list[5].
            var i = 0
            for (v in groups) {
                // The undo entry for v is registered before its name and ID are overwritten.
                undoer += SimpleUndo(Messages.translate("CUB3-0710"), v)
                v.name = list[i + 1].toString()
                v.id = CParameterGroupId(list[i + 2].toString())
                i += 3
            }

            // On undo or redo the listener reloads the parameter instances and the palette list.
            undoer.addUndoRedoListener(UndoRedoParamListener(palette))
            modelC.endEdit()

            palette.refreshUi()
            palette.panel.revalidate()
            palette.pack.currentDoc?.updateLastModifiedTime()
            return
        }
        // Reached when the view context is not a modeling view, or the document or its edit mode
        // is null.
        AppLogger.error("newParam ok -> edit mode is null")
    }
}
