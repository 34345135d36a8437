/*
 * Handles the select-or-edit action on the group table. With exactly one row selected, it opens
 * that row's source for editing. With several selected, it narrows the selection to the top row
 * and does not edit.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import app.text.Messages
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.UUOption

class ViewerPhysicsGroupListSelectOrEditRow internal constructor(
    private val list: ViewerPhysics_GroupList,
    private val panel: ViewerPhysics_GroupList.GroupListPanel
) : Function1<ActionEventWrapper, Unit> {

    private fun selectOrEditRow(event: ActionEventWrapper) {
        // ソースがない
        if (list.modelContext().sources.isEmpty())
            return

        // 複数選択時は先頭行のみ選択し直す
        if (panel.tableArea.jTable.getSelectedRowCount() > 1) {
            UUOption.showInformation(Messages.T("CUB3-2674"))
            val minValue = panel.tableArea.jTable.getSelectedRows().minOrNull()!!
            panel.tableArea.jTable.clearSelection()
            panel.tableArea.jTable.addRowSelectionInterval(minValue, minValue)
            return
        }

        // -1 means nothing is selected.
        val index = panel.tableArea.jTable.getSelectedRow()
        if (index == -1)
            return
        list.editSource(list.modelContext().sources.get(index))
    }

    override fun invoke(p1: ActionEventWrapper): Unit {
        selectOrEditRow(p1)
    }
}
