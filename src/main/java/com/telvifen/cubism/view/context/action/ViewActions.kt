/*
 * Only while an edit mode exists does SelectProvider hand out a SelectAction. That action reads
 * the first controllable under the pointer on every event. A mouse move updates the hover, the
 * press opens an undo holding a selection edit and then changes the selection, and the release
 * commits it. After a press the bounding box is marked dirty and the update manager is told before
 * the redraw.
 */
package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.view.context.actionManager.AbstractActionOption
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.cubism.view.context.actionManager.ActionProvider
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolMode_Arrow

/**
 * The object selection of a view with the arrow tool: the object under the pointer is shown as
 * hovered, a click selects it (Shift adds it to the selection) and a click on nothing clears the
 * selection. Each click is one undoable selection edit.
 */
object ViewActions : ContextAction {
    val instance get() = this

    override fun providers() = listOf(SelectProvider)

    object SelectProvider : ActionProvider<ActionFormLookup> {
        override val shortcuts = listOf(ActionDefinition(ActionCategory.toolCategory(), "(Shift)+MouseLeft", ToolMode_Arrow))

        override fun createAction(context: ActionFormLookup, definition: ActionDefinition, fromShortcut: Boolean): AbstractActionOption? =
            if (context.editMode() == null) reject("No Modeling Edit Mode") else SelectAction()
    }

    class SelectAction : AbstractActionOption() {
        override val title: ActionCategory get() = ActionCategory.toolCategory()

        override fun apply(context: ActionContext) {
            val lookup = context as? ActionFormLookup ?: return
            val selector = lookup.selector() ?: return
            // Null when nothing is under the pointer or the hit's chain ends in null; on a move
            // that clears the hover.
            val hit = lookup.hitControllables().firstOrNull()?.controllable?.source?.selection
            when {
                // Redraws only when the hovered object changes, so moving over the same object
                // costs no frame.
                lookup.isMouseMoved -> if (selector.hoveringObject != hit) {
                    selector.hoveringObject = hit
                    lookup.redraw()
                }
                lookup.isBegin -> {
                    lookup.beginUndo("Select").addSelectionEdit()
                    when {
                        hit != null -> selector.select(hit, lookup.isAdditive)
                        // With Shift and no hit, neither branch runs, so the selection is kept.
                        !lookup.isAdditive -> selector.clearSelection()
                    }
                    selector.boundingBox.setDirty()
                    lookup.completePack.updateManager.updateSelectionBySelectorSelected(this, true, true)
                    lookup.redraw()
                }
                // Commits the undo opened on the press.
                lookup.isEnd -> lookup.commit()
            }
        }
    }
}
