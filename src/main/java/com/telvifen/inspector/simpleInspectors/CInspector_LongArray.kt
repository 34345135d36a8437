package com.telvifen.inspector.simpleInspectors

import com.telvifen.inspector.LongArrayDef
import com.telvifen.inspector.simpleInspectors.impl.CTable_For_CInspector
import com.telvifen.ui.CWidget

/**
 * 長整数配列のインスペクタ: a table of the array of the first object (columns named by the
 * definition); an edited cell gives every object a copy of the edited array.
 */
class CInspector_LongArray(val def: LongArrayDef? = null) : CInspectorBase<LongArray?>() {
    init {
        def?.let { applyDefinition(it.name, it.description, it.hideLabel, it.labelPlacement, it.const, it.formAnimationLock) }
    }

    private val table = CTable_For_CInspector()

    /**
     * Missing or empty column names fall back to one "Value" column.
     */
    private val model = CLongArrayTableModel(table, def?.colNames?.toList()?.takeIf { it.isNotEmpty() } ?: listOf("Value"))

    override fun createControl(): CWidget {
        table.jTable.model = model
        // Changes made while showing is set are not written back. Otherwise every object gets its
        // own copy of the array.
        model.addTableModelListener { if (!showing) editAll(model.values.copyOf()) }
        return table
    }

    override fun showValues(values: List<LongArray?>) {
        control
        // The model works on a copy of the first object's array. Null or no objects show an empty
        // table.
        model.values = values.firstOrNull()?.copyOf() ?: longArrayOf()
        model.fireTableStructureChanged()
        table.fitRows(model.rowCount)
    }
}
