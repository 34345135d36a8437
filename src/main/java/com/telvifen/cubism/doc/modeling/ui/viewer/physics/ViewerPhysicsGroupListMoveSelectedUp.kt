/*
 * Moves each selected row of the group table up one place, mirroring the move-down action. A
 * selected block starting at row 0 stays put, and the new positions are reselected afterwards.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.ui.event.ActionEventWrapper

class ViewerPhysicsGroupListMoveSelectedUp internal constructor(
    private val list: ViewerPhysics_GroupList,
    private val panel: ViewerPhysics_GroupList.GroupListPanel
) : Function1<ActionEventWrapper, Unit> {

    /** 「一つ上へ」ボタン押下 処理 */
    private fun moveSelectedUp(event: ActionEventWrapper)
    {

        // ソースがない
        if (list.modelContext().sources.isEmpty())
            return

        // Selectionなし
        val selectedRows = panel.tableArea.jTable.getSelectedRows()
        if (selectedRows.isEmpty()) {
            return
        }

        // 処理
        list.beginChange()
        // Finds the end of the selected run starting at row 0. With selection [0,1,3], checkIndex
        // goes 0→1, so rows 0 and 1 stay and row 3 moves to 2.
        var checkIndex = -1
        for (index in selectedRows) {
            if (checkIndex == index - 1)
                checkIndex = index
        }

        val newSelection = ArrayList<Int>(selectedRows.size)
        // Ascending order matters: moving row i up only displaces row i-1, so later selected
        // indices stay valid.
        for (index in selectedRows) {
            if (index <= checkIndex) {
                newSelection.add(index)
                continue
            }

            val paramGroup = list.modelContext().sources.get(index)
            list.modelContext().remove(paramGroup)
            list.modelContext().add(paramGroup, index - 1)
            newSelection.add(index - 1)
        }
        list.errorParameterGuids()

        // テーブル更新
        panel.tableArea.jTable.clearSelection()
        list.selectRows(newSelection.toIntArray())
        list.endChange()
        list.tableModel().fireChanged()
    }
    override fun invoke(p1: ActionEventWrapper) { moveSelectedUp(p1) }
}
