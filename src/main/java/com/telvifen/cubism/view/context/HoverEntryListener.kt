/*
 * When the mouse enters the component, marks the controllable's selection object as the hovered
 * object in the action form's selection manager, then refreshes the form.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

class HoverEntryListener(
    private val actionForm: ActionFormLookup,
    private val controllable: ACParameterControllable
) : MouseAdapter() {
    override fun mouseEntered(e: MouseEvent) {
        actionForm.selectionManager().setHoveringObject(controllable.source.selectionObject)
        actionForm.refresh()
    }
}
