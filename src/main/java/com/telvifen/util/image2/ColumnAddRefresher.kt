/*
 * Re-applies a JTable's layout after columns are added, deferring the work onto the Swing event
 * thread. columnAdded raises ConfigStore's pending flag and queues refreshTableLayout; the other
 * column events are ignored.
 */
package com.telvifen.util.image2

import javax.swing.JTable
import javax.swing.SwingUtilities
import javax.swing.event.ChangeEvent
import javax.swing.event.ListSelectionEvent
import javax.swing.event.TableColumnModelEvent
import javax.swing.event.TableColumnModelListener

/**
 * JTable 列追加時にテーブルのレイアウトを再適用する TableColumnModelListener.
 */
class ColumnAddRefresher(
    private val messages: String,
    private val lang: String,
    private val table: JTable
) : TableColumnModelListener {

    override fun columnAdded(e: TableColumnModelEvent) {
        ConfigStore.setRefreshPending(true)
        SwingUtilities.invokeLater { refreshTableLayout(messages, lang, table) }
    }

    private fun refreshTableLayout(messages: String, lang: String, table: JTable) {
        try {
            // Adding several columns queues several runnables, but the first one to run clears the
            // flag, so the later ones return here.
            if (!ConfigStore.isRefreshPending()) return

            ConfigStore.refreshTableLayout(messages, lang, table, false)

            // The flag is cleared only after a successful refresh, so if refreshing throws, the
            // next queued runnable tries again.
            ConfigStore.setRefreshPending(false)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    override fun columnMoved(e: TableColumnModelEvent) {}
    override fun columnRemoved(e: TableColumnModelEvent) {}
    override fun columnMarginChanged(e: ChangeEvent) {}
    override fun columnSelectionChanged(e: ListSelectionEvent) {}
}
