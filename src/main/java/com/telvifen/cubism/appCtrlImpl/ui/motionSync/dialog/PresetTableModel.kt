/*
 * Table model for the preset list that ignores any exception thrown while writing a cell,
 * returning quietly instead of passing the error to the caller.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync.dialog

import com.telvifen.ui.control.CSimpleTableModel

class PresetTableModel(vals: java.util.ArrayList<Any>, headers: java.util.ArrayList<String>, classes: java.util.ArrayList<Class<*>> )
    : CSimpleTableModel(vals, headers, classes) {

    override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
        try {
            super.setValueAt(aValue, rowIndex, columnIndex)
        }
        catch (e: Exception) {
            return
        }
    }
}
