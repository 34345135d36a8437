/*
 * On mouse movement over the dialog, commits any cell being edited so the typed value reaches the
 * table model, then rechecks whether OK should be enabled.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import com.telvifen.ui.control.CTable
import com.telvifen.ui.window.OkCancelDialog
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

internal class TableMouseMotionAdapter(
    private val table: CTable,
    private val dialog: OkCancelDialog,
) : MouseAdapter() {
    override fun mouseMoved(e: MouseEvent?) {
        // cellEditor is used only while editing, since it is null otherwise.
        if (table.jTable.isEditing) {
            table.jTable.cellEditor.stopCellEditing()
        }
        // 非活性にすべきか判定
        dialog.updateOkEnabled()
        super.mouseMoved(e)
    }
}
