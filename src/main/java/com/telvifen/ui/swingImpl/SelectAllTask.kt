/*
 * Runnable that selects all text in a TextCellEditor's inner field.
 */
package com.telvifen.ui.swingImpl

/**
 * セル編集用入力欄の文字列を全選択する.
 */
class SelectAllTask(private val editor: UndoableTable.TextCellEditor) : Runnable {
    override fun run() {
        editor.textField.jTextField.selectAll()
    }
}
