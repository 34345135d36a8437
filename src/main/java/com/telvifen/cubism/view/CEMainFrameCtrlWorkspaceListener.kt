/*
 * Keeps a workspace combo box and the dock manager in step: choosing a real workspace switches the
 * dock layout and remembers it, while the placeholder entry is undone.
 */
package com.telvifen.cubism.view

import com.telvifen.ui.dock.CPMLayoutWorkspace
import com.telvifen.ui.dock.CWorkspaceId
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import javax.swing.JComboBox

class CEMainFrameCtrlWorkspaceListener(
    private val box: JComboBox<CPMLayoutWorkspace>,
    private val ctrl: CEMainFrameCtrl
) : ActionListener {
    private var lastWorkspace: CPMLayoutWorkspace? = null

    override fun actionPerformed(e: ActionEvent?) {
        (box.selectedItem as? CPMLayoutWorkspace)?.let {
            if (it.id == CWorkspaceId.getPlaceholderId()) // not selectable; restore the previous workspace
                // If no workspace was chosen before, lastWorkspace is null and the selection is
                // cleared.
                box.selectedItem = lastWorkspace
            else {
                lastWorkspace = it
                ctrl.dockManager.changeWorkspace(it.id)
            }
        }
    }
}
