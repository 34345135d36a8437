/*
 * A table model for the physics rows that limits which cells the user can edit and checks values
 * before storing them. Columns 0, 1, 5, 7 and 8 are read-only. Column 2 accepts integers from 1 to
 * the vertex count minus one. Column 3 stores the result of the editors' clampFloat, and column 4
 * accepts integers from 0 to the controller maximum.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.gameData.physics.CPhysicsController
import java.util.Vector
import javax.swing.table.DefaultTableModel

class PhysicsTableModel internal constructor(
    data: Vector<Vector<Any?>>,
    columnNames: Vector<Any?>,
    private val panel: PhysicsPanel,
    private val editors: PhysicsPanel.PhysicsEditorPanels,
) : DefaultTableModel(data, columnNames) {
    override fun isCellEditable(row: Int, column: Int): Boolean {
        when {
            column <= 1 ->
                // 編集不可
                return false

            column == 5 || column == 7 || column == 8 ->
                return false
        }
        return true
    }

    override fun getColumnClass(columnIndex: Int): Class<*> =
        when (columnIndex) {
            // Column 6's class is taken from its value in row 0, so at least one row with a
            // non-null value there must exist whenever the class is asked for.
            6 ->
                getValueAt(0, columnIndex)!!::class.java
            else ->
                super.getColumnClass(columnIndex)
        }

    override fun setValueAt(value: Any?, row: Int, column: Int) {
        when (column) {
            // These columns, including the editable column 6, are stored without checks, and code
            // can still set the read-only ones. Any column not listed here is never stored.
            0, 1, 6, 5, 7, 8 -> {
                super.setValueAt(value, row, column)
            }

            2 -> {
                try {
                    val inputInt = value!!.toString().toInt()
                    val list =
                        PhysicsPanel.getContext(this.panel).getVertices() ?: return
                    val listSize = list.size
                    // 1 ～ (頂点数 - 1) の範囲内のみ変更可能
                    if (inputInt >= 1 && inputInt <= listSize - 1) {
                        // Out-of-range input is dropped silently and the cell keeps its old value,
                        // e.g. with 5 vertices, 0 and 5 are ignored.
                        super.setValueAt(inputInt, row, column)
                    }
                } catch (e: Throwable) {
                    // Null or non-numeric input throws on the parse above; the stack trace is
                    // printed and the cell keeps its old value.
                    e.printStackTrace()
                }
            }

            3 -> {
                try {
                    val inputFloat = value!!.toString().toFloat()
                    val x = this.editors.clampFloat(inputFloat)

                    super.setValueAt(x, row, column)
                } catch (e: Throwable) {
                    // Null or non-numeric text fails to parse, and the cell keeps its old value.
                    e.printStackTrace()
                }
            }

            4 -> {
                try {
                    val inputInt = value!!.toString().toInt()

                    // Unlike column 2, 0 is accepted here; values above the maximum are dropped
                    // silently.
                    if (inputInt >= 0 && inputInt <= CPhysicsController.maxValue().toInt()) {
                        super.setValueAt(inputInt, row, column)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }
}
