/*
 * Backs a Swing table for choosing which of a track's model parameters a parameter controller
 * marker moves. The rows are read from the track's parameter source set on every call. The first
 * column is a checkbox that reflects the marker's controlParamIds, and the other two columns show
 * each parameter's name and id string. Ticking or clearing a box edits that id list, marks the
 * track's controller group set dirty and redraws the cell.
 */
package com.telvifen.cubism.doc.animation.ui

import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.cubism.doc.model.param.CParameterSource
import javax.swing.table.AbstractTableModel

/**
 * The parameters of a track's model for one marker: which of them the marker moves (the first
 * column, editable), with their names and ids.
 */
class ParamCtrlParameterTable(
    val scene: CSceneSource,
    val track: IParamCtrlSupportedTrackSource,
    val marker: AParamCtrlMarkerSource
) : AbstractTableModel() {

    /**
     * Read anew on each access, so the rows follow the set as it is at the time of the call.
     */
    private val parameters: List<CParameterSource>
        get() = track.parameterSourceSet.getSources()

    override fun getRowCount(): Int = parameters.size

    override fun getColumnCount(): Int = 3

    /**
     * The boxed java.lang.Boolean class lets the default Swing renderer draw column 0 as a
     * checkbox.
     */
    override fun getColumnClass(columnIndex: Int): Class<*> = if (columnIndex == 0) java.lang.Boolean::class.java else String::class.java

    override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = columnIndex == 0

    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
        val parameter = parameters[rowIndex]
        return when (columnIndex) {
            0 -> marker.controlParamIds.contains(parameter.id)
            1 -> parameter.name
            else -> parameter.id.idString
        }
    }

    override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
        if (columnIndex != 0) return
        val id = parameters[rowIndex].id
        // Only true adds the id, and only when it is not already listed, so there are no
        // duplicates; false or null removes it.
        if (aValue == true) {
            if (!marker.controlParamIds.contains(id)) marker.controlParamIds.add(id)
        } else {
            marker.controlParamIds.remove(id)
        }
        // Runs after every checkbox edit, even when the list did not change.
        track.paramCtrlGrpSet.setDirty()
        fireTableCellUpdated(rowIndex, columnIndex)
    }
}
