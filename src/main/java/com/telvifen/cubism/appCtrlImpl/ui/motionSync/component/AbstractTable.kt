package com.telvifen.cubism.appCtrlImpl.ui.motionSync.component

import com.telvifen.ui.control.CTable
import javax.swing.table.TableColumnModel

/**
 * A table of the motion-sync panel: its [CTable], the columns whose widths are kept and the keys
 * they are kept under, and the saving and restoring of column widths around a rebuild.
 */
abstract class AbstractTable {

    abstract fun getTable(): CTable

    /** The columns whose widths are kept. */
    abstract fun getColumnIndices(): Array<Int>

    /** The setting key of the width of [column]; null: not kept. */
    open fun getColumnKey(column: Int): String? = null

    /**
     * Helpers that need only a column model, so a table can keep its widths across a rebuild.
     */
    companion object {
        /** The preferred widths of the columns of [model], to give back with [restoreColumnWidths]. */
        @JvmStatic
        fun saveColumnWidths(model: TableColumnModel): IntArray = IntArray(model.columnCount) { model.getColumn(it).preferredWidth }

        /** Gives the columns of [model] the widths [widths] saved (as many as both have). */
        @JvmStatic
        fun restoreColumnWidths(model: TableColumnModel, widths: IntArray) {
            // Only the first min(column count, saved widths) columns change. Columns added by the
            // rebuild keep their width, and extra saved widths are dropped.
            for (i in 0 until minOf(model.columnCount, widths.size)) model.getColumn(i).preferredWidth = widths[i]
        }
    }
}
