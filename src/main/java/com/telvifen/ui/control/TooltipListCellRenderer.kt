/*
 * List renderer that sets each cell's tooltip to the value run through valueToString, which
 * defaults to toString. DefaultListCellRenderer returns itself as the cell component, so the check
 * below normally passes.
 */
package com.telvifen.ui.control

import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList

/**
 * With the default converter a null value gives the text "null", since Kotlin's toString accepts
 * null.
 */
class TooltipListCellRenderer @JvmOverloads constructor(private val valueToString: (Any?) -> String = { it.toString() }) :
    DefaultListCellRenderer() {
    override fun getListCellRendererComponent(
        list: JList<*>?,
        value: Any?,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean
    ): Component {
        val listCellRendererComponent =
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
        if (listCellRendererComponent is DefaultListCellRenderer) {
            val defaultListCellRenderer = listCellRendererComponent as DefaultListCellRenderer
            defaultListCellRenderer.setToolTipText(valueToString(value))
        }
        return listCellRendererComponent
    }
}
