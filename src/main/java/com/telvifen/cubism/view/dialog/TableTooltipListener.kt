/*
 * On each mouse event, sets the table's tooltip to the dialog's text for the cell under the
 * pointer. The pointer position is first turned into a view row and column. Those are then
 * converted to model indices, so sorting or moving columns does not change which cell's text is
 * shown.
 */
package com.telvifen.cubism.view.dialog

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.ui.control.CTable
import com.telvifen.ui.event.WidgetMouseEvent

internal class TableTooltipListener(
    private val table: CTable,
    private val dialog: ParameterTableDialog,
    private val model: CModel
) :
    (WidgetMouseEvent) -> Unit {
    /**
     * Runs the same point lookup twice, once for the row and once for the column.
     */
    override fun invoke(event: WidgetMouseEvent) {
        table.setToolTipText(
            ParameterTableDialog.cellToolTipText(
                dialog,
                model,
                table.getJTable()
                    .convertRowIndexToModel(table.getJTable().rowAtPoint(event.getLocalPoint().jpoint)),
                table.getJTable()
                    .convertColumnIndexToModel(
                        table.getJTable().columnAtPoint(event.getLocalPoint().jpoint)
                    )
            )
        )
    }
}
