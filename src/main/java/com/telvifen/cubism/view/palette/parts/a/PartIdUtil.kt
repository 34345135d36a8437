package com.telvifen.cubism.view.palette.parts.a

import com.telvifen.cubism.doc.model.id.CPartId

/**
 * パーツIDの一括置換の表: the rows are [replacementColumns] wide (number, name, ID, GUID), the cells
 * one flat list in row order.
 */
object PartIdUtil {
    private const val ID_COLUMN = 2

    private var checking = true

    /** Whether the IDs of the table are checked for conflicts before they are written. */
    fun isChecking(): Boolean = checking

    fun setChecking(v: Boolean) {
        checking = v
    }

    fun replacementColumns(): List<String> = listOf("No", "Name", "ID", "GUID")

    private fun idsOf(values: List<Any?>): List<String> {
        val column = replacementColumns().size
        // The row count is values.size / 4 by integer division, so a trailing partial row is
        // ignored. With 9 values, the IDs are read at indexes 2 and 6. A null cell counts as an
        // empty ID.
        return (0 until values.size / column).map { values[it * column + ID_COLUMN]?.toString()?.trim() ?: "" }
    }

    /**
     * The IDs of the table that are empty, given to two rows, or taken by another object ([otherIds]).
     */
    fun collectConflicts(otherIds: List<CPartId>, values: List<Any?>): List<String> {
        val ids = idsOf(values)
        val taken = otherIds.map { it.idString }.toSet()
        // Only the second and later rows holding an ID count as duplicates, and distinct reports
        // each ID once. An empty ID is reported as "". This check ignores the checking flag.
        return ids.filterIndexed { i, id -> id.isEmpty() || id in taken || ids.indexOf(id) != i }.distinct()
    }

    /** Whether an ID of the table is empty or given to two rows (only while [isChecking]). */
    fun hasConflicts(values: List<Any?>): Boolean {
        if (!checking) return false
        val ids = idsOf(values)
        // This does not look at other objects' IDs; only collectConflicts does.
        return ids.any { it.isEmpty() } || ids.toSet().size != ids.size
    }
}
