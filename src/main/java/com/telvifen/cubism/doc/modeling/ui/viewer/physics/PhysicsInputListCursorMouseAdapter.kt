/*
 * Switches the table's cursor on hover: the four numeric physics columns show the big arrow
 * cursor, and every other column shows the default one.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cursor.CursorSet
import jp.lanlanex.ui.cursor.DefaultCursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JTable

class PhysicsInputListCursorMouseAdapter(private val table: JTable) : MouseAdapter() {
    override fun mouseMoved(event: MouseEvent?) {
        if (event == null) {
            return
        }

        // Mapping the view column to the model column keeps the match valid after columns are
        // reordered.
        val column = table.convertColumnIndexToModel(table.columnAtPoint(event.point))
        val cursor = when (column) {
            PhysicsInputList.radiusColumn,
            PhysicsInputList.mobilityColumn,
            PhysicsInputList.delayColumn,
            PhysicsInputList.accelerationColumn -> CursorSet.arrowBig().getCursorForComponent(table)
            else -> DefaultCursor.get()
        }

        table.cursor = cursor
        super.mouseMoved(event)
    }
}
