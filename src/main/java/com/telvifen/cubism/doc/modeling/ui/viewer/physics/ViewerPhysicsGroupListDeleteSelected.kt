/*
 * Handles the delete-selected action for the physics group table. It confirms with the user,
 * removes the selected sources inside a beginChange/endChange bracket, and then refreshes the
 * table model.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import app.text.Messages
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.UUOption

/** ActionEvent 処理クラス 選択行削除ボタン押下 */
class ViewerPhysicsGroupListDeleteSelected internal constructor(
    private val list: ViewerPhysics_GroupList,
    private val panel: ViewerPhysics_GroupList.GroupListPanel
) : Function1<ActionEventWrapper, Unit> {

    /** 選択行削除ボタン押下 処理  */
    private fun deleteSelected(e: ActionEventWrapper) {
        // ソースがない
        if (list.modelContext().sources.size < 1)
            return

        // Selectionなし
        if (panel.tableArea.jTable.getSelectedRows().size == 0)
            return

        // 確認メッセージ
        val message = String.format(Messages.T("CUB3-2677"), panel.tableArea.jTable.getSelectedRowCount())
        if (!UUOption.confirmYesNo(message))
            return

        val selectedRows = panel.tableArea.jTable.getSelectedRows()
        val selectedIndexList = selectedRows.toList()

        // 処理
        list.beginChange()
        // Sources are collected before any removal, so shifting indices cannot change which items
        // are deleted. Indices with no source are skipped.
        val selectedSources = selectedIndexList.mapNotNull { idx ->
            list.modelContext().get(idx)
        }
        for (src in selectedSources) list.modelContext().remove(src)
        // Called after the removals and before endChange.
        list.errorParameterGuids()
        list.endChange()

        // テーブル更新
        list.tableModel().fireChanged()
    }

    override fun invoke(p1: ActionEventWrapper): Unit {
        deleteSelected(p1)
    }
}
