/*
 * Table model for the physics input list that allows edits only past the first editable column and
 * routes them by column. Text columns are stored and the settings host is refreshed, while numeric
 * columns are parsed and scaled before storing.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import java.util.Vector
import javax.swing.table.DefaultTableModel

class PhysicsInputListTableModel(
    data: Vector<Vector<Any?>>,
    columnNames: Vector<Any?>,
    owner: PhysicsInputList
) : DefaultTableModel(data, columnNames) {
    private val owner: PhysicsInputList = owner

    private fun isNumericColumn(column: Int): Boolean {
        return when (column) {
            PhysicsInputList.radiusColumn,
            PhysicsInputList.mobilityColumn,
            PhysicsInputList.delayColumn,
            PhysicsInputList.accelerationColumn -> true
            else -> false
        }
    }

    override fun isCellEditable(row: Int, column: Int): Boolean {
        return column > PhysicsInputList.firstEditableColumn
    }

    override fun getColumnClass(column: Int): Class<*> {
        return if (isNumericColumn(column)) {
            // Numeric columns report the class of their row 0 value, so editors and renderers
            // match the stored type.
            getValueAt(0, column).javaClass
        } else {
            super.getColumnClass(column)
        }
    }

    override fun setValueAt(value: Any?, row: Int, column: Int) {
        when {
            column == PhysicsInputList.nameColumn || column == PhysicsInputList.firstEditableColumn -> {
                super.setValueAt(value, row, column)
                owner.getSettingsHost().refresh()
            }

            isNumericColumn(column) -> {
                try {
                    // Negative numbers are dropped without change; text that fails to parse is
                    // caught, its stack trace printed, and the cell keeps its value.
                    val parsedValue = value.toString().toFloat()
                    if (parsedValue >= 0) {
                        super.setValueAt(owner.getSettingsHost().scaledValue(parsedValue, 0.0f), row, column)
                    }
                } catch (exception: Throwable) {
                    exception.printStackTrace()
                }
            }
        }
    }
}
