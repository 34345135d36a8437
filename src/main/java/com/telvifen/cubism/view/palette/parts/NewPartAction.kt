/*
 * Creates a new part from the dialog fields and inserts it next to the first selected item. If the
 * box is checked, it also moves the selected items under the new part, all inside one undoable
 * edit. It does nothing unless there is a modeling document whose edit mode is the main mode.
 * After the edit closes, it updates and verifies model instances, replaces the selector's
 * selection with the new part, and refreshes the selection and parameter views.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.id.CPartId
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.cubism.doc.model.parts.CPartForm
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.type.CFormGuid
import com.telvifen.type.CPartGuid
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CTextField
import app.text.Messages

class NewPartAction(
    private val palette: PartsPalette,
    private val selection: List<ACParameterControllableSource>,
    private val box: CCheckBox,
    private val nameField: CTextField,
    private val idField: CTextField,
    private val orderField: CTextField
) : () -> Unit {
    override fun invoke() {
        val doc = palette.getModelingDocument() ?: return
        val mode = doc.currentEditMode
        if (mode !is CModelingEditMode_Main) {
            return
        }

        // The part is made with its one keyform; the order field is its draw order (NameValidator
        // has checked it is a number).
        val part = CPartSource.create(nameField.text, palette.model.source, CPartId(idField.text))
        // toInt throws on text that is not a number, so this action must run only after validation
        // has passed.
        val order = orderField.text.toInt()
        part.keyforms.forEach { it.drawOrder = order }
        val edit = mode.beginEdit(Messages.translate("CUB3-0744"))
        val anchor = selection.firstOrNull()
        // With an empty selection, the new part goes under the root part; otherwise it goes under
        // the first selected item's parent.
        val parent = (anchor?.parent ?: palette.model.source.rootPart)
        // A negative index, such as when the anchor is not found among the parent's children, is
        // clamped to 0 so that the part goes first. Otherwise the part takes the anchor's index.
        val index = maxOf(parent.indexOf(anchor?.guid), 0)
        // Each change is added to the same edit, so one undo reverts the insert and every move
        // together.
        edit += parent.handler.addPartChild(part, index)

        if (box.isSelected) {
            // Skip entries whose ancestor is also selected; they move along with it
            val flat = selection
                .filter { src ->
                    var p = src.parent
                    // Walks up through every ancestor. For example, if a folder and its child are
                    // both selected, only the folder is kept.
                    while (p != null) {
                        if (p in selection) {
                            return@filter false
                        }
                        p = p.parent
                    }
                    true
                }

            for (target in flat) {
                edit += target.handler.changePart(part)
            }
        }

        edit.addUndoRedoListener(PartsUndoRedoListener(palette))
        mode.endEdit()

        palette.model.source.updateModelInstances()
        palette.model.source.verify(true)

        // The selection is cleared and then set to the new part before the palettes are updated
        // from the selector, so the update shows only the new part as selected.
        palette.getPack().getCurrentEditMode()?.selector?.clearSelection()
        run {
            val selector = palette.getPack().getCurrentEditMode()?.selector
            selector?.addSelected(part.getPartSelection())
        }

        palette.getPack().getUpdateManager().updateSelectionBySelectorSelected(updatePalette = true)
        palette.getPack().getUpdateManager().updateParameter(false)
    }
}
