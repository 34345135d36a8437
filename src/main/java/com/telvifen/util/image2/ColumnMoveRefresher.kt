/*
 * Saves a JTable's column layout through ConfigStore whenever a column is moved and ignores the
 * other column-model events.
 */
package com.telvifen.util.image2

import javax.swing.JTable
import javax.swing.event.ChangeEvent
import javax.swing.event.ListSelectionEvent
import javax.swing.event.TableColumnModelEvent
import javax.swing.event.TableColumnModelListener

/**
 * JTable 列移動時に列のレイアウトを保存する TableColumnModelListener.
 */
class ColumnMoveRefresher(
    private val messages: String,
    private val lang: String,
    private val table: JTable
) : TableColumnModelListener {

    override fun columnMoved(e: TableColumnModelEvent) {
        // This runs synchronously on every columnMoved notification with no coalescing, so a
        // column drag saves once per step.
        ConfigStore.saveColumnLayout(messages, lang, table)
    }

    override fun columnMarginChanged(e: ChangeEvent) {}
    override fun columnAdded(e: TableColumnModelEvent) {}
    override fun columnRemoved(e: TableColumnModelEvent) {}
    override fun columnSelectionChanged(e: ListSelectionEvent) {}
}
