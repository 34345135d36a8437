/*
 * Adds a right-click menu to the input list's column headers that sets one value on every vertex
 * of the current source. The item prompts for a number, clamps it per column, writes it through
 * the vertex setters, refreshes the host and the list, then selects the edited column.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import app.text.Messages
import com.telvifen.util.MathUtil
import com.telvifen.ui.control.DialogText
import com.telvifen.util.UUOption
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JTable
import javax.swing.SwingUtilities

class PhysicsInputListHeaderMouseAdapter(table: JTable, owner: PhysicsInputList) : MouseAdapter() {
    private val table: JTable = table
    private val owner: PhysicsInputList = owner

    companion object {
        private fun applyToColumn(table: JTable, owner: PhysicsInputList, column: Int) {
            // A cancelled prompt returns null and nothing changes; text that is not a number makes
            // toFloat throw before any vertex is touched.
            val text = UUOption.showPromptText(Messages.instance.translate("CUB3-1682"), "0") ?: return
            val value = text.toFloat()

            // An open cell editor is stopped first so its pending edit is settled before the
            // vertices are read and rewritten.
            if (table.isEditing) {
                table.cellEditor.stopCellEditing()
            }

            owner.refreshVertices()
            owner.getSettingsHost().getSource()?.getVertices()?.forEach { vertex ->
                when (column) {
                    // Example: entering 150 on column 1 stores radius 100; entering 0 on column 2
                    // stores mobility 0.01.
                    1 -> vertex.setRadius(MathUtil.instance.clamp(value, 0.1f, 100.0f))
                    2 -> vertex.setMobility(MathUtil.instance.clamp(value, 0.01f, 1.0f))
                    3 -> vertex.setDelay(MathUtil.instance.clamp(value, 0.01f, 10.0f))
                    4 -> vertex.setAcceleration(MathUtil.instance.clamp(value, 0.01f, 10.0f))
                }
            }

            owner.getSettingsHost().refresh()
            owner.refreshAll()

            // Selecting row 0 and then extending to the last row highlights the whole column.
            table.changeSelection(0, column, false, false)
            table.changeSelection(table.rowCount - 1, column, false, true)
        }
    }

    override fun mousePressed(event: MouseEvent) {
        if (!SwingUtilities.isRightMouseButton(event)) {
            return
        }

        val column = table.tableHeader.columnAtPoint(event.point)
        // The first column gets no menu.
        if (column == 0) {
            return
        }

        JPopupMenu().apply {
            JMenuItem(Messages.instance.translate("CUB3-1681")).also {
                it.text = DialogText.instance.localize(it.text)
                it.addActionListener { applyToColumn(table, owner, column) }
            }.also { add(it) }
            show(event.component, event.x, event.y)
        }
    }
}
