/*
 * Moves each selected row of the group table down one place. Any selected block already touching
 * the bottom stays put. Afterwards the moved rows are reselected at their new positions.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.ui.event.ActionEventWrapper

/** ActionEvent 処理クラス 「一つ下へ」 */
class ViewerPhysicsGroupListMoveSelectedDown internal constructor(
    private val list: ViewerPhysics_GroupList,
    private val panel: ViewerPhysics_GroupList.GroupListPanel
) : Function1<ActionEventWrapper, Unit>
{
    /** 「一つ下へ」 処理 */
    private fun moveSelectedDown(e: ActionEventWrapper) {
        // ソースがない
        if (list.modelContext().sources.size < 1)
            return

        // Selectionなし
        val selectedRows = panel.tableArea.jTable.getSelectedRows()
        if (selectedRows.size == 0)
            return

        // 処理
        list.beginChange()

        // getSelectedRows is ascending, so after reversing, the loops run bottom-up. Moving a
        // lower row first leaves the indices of rows above it unchanged.
        selectedRows.reverse() // リバース版
        // Finds the start of the selected run ending at the last row. With 5 rows and selection
        // [2,3,4], checkIndex goes 5→4→3→2, so nothing moves. With selection [1,4] it stops at 4,
        // and only row 1 moves, to row 2.
        var checkIndex = panel.tableArea.jTable.getRowCount()
        for (index in selectedRows) {
            if (checkIndex == index + 1)
                checkIndex = index
        }

        val newSelection = ArrayList<Int>(selectedRows.size)
        for (index in selectedRows) {
            if (index >= checkIndex) {
                newSelection.add(index)
                continue
            }

            val paramGroup = list.modelContext().sources.get(index)
            list.modelContext().remove(paramGroup)
            list.modelContext().add(paramGroup, index + 1)
            newSelection.add(index + 1)
        }
        list.errorParameterGuids()

        // テーブル更新
        list.selectRows(newSelection.toIntArray())
        list.endChange()
        list.tableModel().fireChanged()
    }

    override fun invoke(p1: ActionEventWrapper): Unit {
        moveSelectedDown(p1)
    }
}
