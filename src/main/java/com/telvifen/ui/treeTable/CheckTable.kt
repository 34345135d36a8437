/*
 * A JTable subclass that shows and edits primitive boolean columns as centered check boxes, and
 * selects the pressed cell on a plain left click. JTable calls createDefaultRenderers and
 * createDefaultEditors while it is being constructed. Because both are replaced here, only the
 * entries put here exist: an Object renderer, a boolean renderer and one boolean editor. A row
 * listener can be stored for subclasses to read.
 */
package com.telvifen.ui.treeTable

import java.awt.Component
import java.awt.event.MouseEvent
import java.util.Hashtable

import javax.swing.DefaultCellEditor
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.UIDefaults
import javax.swing.border.EmptyBorder
import javax.swing.plaf.UIResource
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellRenderer

open class CheckTable() : JTable() {
    private var rowClickHandler: RowListener? = null

    /**
     * Protected read access for subclasses; this class only stores the handler.
     */
    protected fun getRowClickHandler(): RowListener? {
        return rowClickHandler
    }

    fun setRowClickHandler(handler: RowListener) {
        this.rowClickHandler = handler
    }

    // 初期化処理のオーバライド
    override fun createDefaultRenderers() {
        // UIDefaults is a Hashtable subclass, so the cast holds. The key java.lang.Boolean.TYPE is
        // the primitive boolean class, so only columns whose getColumnClass returns that class get
        // the check box.
        defaultRenderersByColumnClass = UIDefaults(8, 0.75f) as Hashtable<Any?, Any?>

        defaultRenderersByColumnClass.put(Any::class.java, DefaultTableCellRenderer.UIResource())
        defaultRenderersByColumnClass.put(java.lang.Boolean.TYPE, CheckBoxRenderer())
    }

    override fun createDefaultEditors() {
        defaultEditorsByColumnClass = UIDefaults(3, 0.75f) as Hashtable<Any?, Any?>
        defaultEditorsByColumnClass.put(java.lang.Boolean.TYPE, CheckBoxEditor())
    }

    open inner class CheckBoxRenderer : CheckBoxCell(), UIResource, TableCellRenderer {
        protected val emptyBorder: EmptyBorder = EmptyBorder(1, 1, 1, 1)

        /**
         * One renderer instance paints every boolean cell, so colors, check state and border are
         * set again on each call. A null value renders unchecked; a non-null value must be a
         * Boolean or the cast throws.
         */
        override fun getTableCellRendererComponent(
            table: JTable, value: Any?,
            isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int
        ): Component {
            setColumnIndex(column)

            // 色指定
            if (isSelected) {
                // A selected cell takes the table's selection foreground but keeps the table
                // background.
                this.setForeground(table.getSelectionForeground())
                super.setBackground(table.getBackground())
            } else {
                // =選択がはずれている時になると=
                this.setForeground(table.getForeground())
                this.setBackground(table.getBackground())
            }

            // チェック状態
            this.setSelected((value != null && (value as Boolean)))

            // 境界
            if (hasFocus) {
                this.setBorder(emptyBorder)
            } else {
                this.setBorder(emptyBorder)
            }
            return this
        }

        init {
            setHorizontalAlignment(SwingConstants.CENTER)
            setBorderPainted(true)
        }
    }

    /**
     * DefaultCellEditor is built around a check box, combo box or text field, so CheckBoxCell is
     * used here as a check box. It is centered to match the renderer.
     */
    inner class CheckBoxEditor() : DefaultCellEditor(CheckBoxCell()) {
        init {
            (getComponent() as CheckBoxCell).horizontalAlignment = SwingConstants.CENTER
        }

        override fun getTableCellEditorComponent(
            table: JTable?, value: Any?, isSelected: Boolean,
            row: Int, column: Int
        ): Component {
            return super.getTableCellEditorComponent(table, value, isSelected, row, column)!!
        }
    }

    /**
     * Handles a left press without Shift or Ctrl over a cell that is not yet selected. The
     * selection is first reduced to that single cell, since both flags false means neither toggle
     * nor extend. Normal mouse processing then runs as usual. Points outside any row or column
     * give -1 and are skipped.
     */
    override fun processMouseEvent(e: MouseEvent) {
        // For left mouse click
        if (e.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e)
            && !e.isShiftDown() && !e.isControlDown()
        ) {
            val row: Int = rowAtPoint(e.getPoint())
            val col: Int = columnAtPoint(e.getPoint())
            if (row >= 0 && col >= 0 && !super.isCellSelected(row, col)) {
                // select cell
                changeSelection(row, col, false, false)
            }
        }
        super.processMouseEvent(e)
    }
}
