/*
 * Contract for a selectable row with its own container, open and close hooks, and nested child
 * rows.
 */
package com.telvifen.cubism.view.palette.timeline.dialog

import com.telvifen.ui.container.CContainer

interface IFadeSettingPanelRow {

    val isEnabled: Boolean

    val container: CContainer

    fun onOpen()

    fun onClose()

    fun setSelected(selected: Boolean)

    fun addRow(row: IFadeSettingPanelRow)

    fun removeRow(row: IFadeSettingPanelRow)

}
