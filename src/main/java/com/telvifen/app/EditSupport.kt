/*
 * Commits a pending table-cell edit before another edit starts: it finds the JTable that is, or
 * holds, the permanent focus owner and stops its cell editor.
 */
package com.telvifen.app

import java.awt.KeyboardFocusManager
import javax.swing.JTable
import javax.swing.SwingUtilities

/**
 * 編集を始める前の準備: 入力中の表のセルがあれば、その値を確定させる
 */
object EditSupport {
    fun prepareEdit() {
        val focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().permanentFocusOwner ?: return
        val table = focus as? JTable ?: SwingUtilities.getAncestorOfClass(JTable::class.java, focus) as? JTable ?: return
        if (table.isEditing) table.cellEditor?.stopCellEditing()
    }
}
