/*
 * Click handler for a checkable entry in a selection group. In toggle mode it flips only that
 * entry; otherwise it checks that entry and unchecks every other entry in the group, then repaints
 * the editor canvas.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.view.context.actionManager.SelectionGroupAction
import com.telvifen.ui.event.ActionEventWrapper

internal class ToggleEditorEntry(
    private val group: SelectionGroupAction,
    private val entry: SelectionGroupAction.CheckableEntry,
    private val editor: CModelingEditMode_MeshEditor
) : (ActionEventWrapper) -> Unit {
    private fun toggleEditorEntry(event: ActionEventWrapper) {
        if (this.group.toggleMode) {
            this.entry.checked = !this.entry.checked
        } else {
            // Only the clicked entry stays checked
            val held = this.entry
            for (entry in this.group.entries) {
                // The comparison is by reference, so only the exact entry object that was clicked
                // ends up checked.
                entry.checked = entry === held
            }
        }
        // The repaint runs in both modes, after the checked flags have been updated.
        editor.completePack.repaintCanvas()
    }

    override fun invoke(event: ActionEventWrapper) {
        toggleEditorEntry(event)
    }
}
