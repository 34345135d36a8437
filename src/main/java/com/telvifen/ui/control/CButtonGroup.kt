/*
 * Wraps a Swing ButtonGroup so that selecting one member deselects the others. The group stores
 * the underlying Swing buttons, and the buttons property maps them back to their widgets through
 * WidgetLookup.
 */
package com.telvifen.ui.control

import com.telvifen.ui.WidgetLookup

import java.awt.Component
import java.util.Collections

import javax.swing.ButtonGroup

class CButtonGroup() {
    private val group = ButtonGroup()

    constructor(vararg btns: CAbstractButton) : this() {
        btns.forEach {
            add(it)
        }
    }

    fun add(button: CAbstractButton) {
        group.add(button.jAbstractButton)
    }

    fun addAll(vararg buttons: CAbstractButton) {
        buttons.forEach { add(it) }
    }

    /**
     * Clears the selection only. Every button stays in the group.
     */
    fun clear() {
        group.clearSelection()
    }

    /**
     * Builds a new list on each read, in the order the buttons were added.
     */
    val buttons: List<CAbstractButton>
        get() = Collections.list(group.elements)
            .map { c -> WidgetLookup.findWidget(c as Component) as CAbstractButton }

    fun setSelected(model: CButtonModel, select: Boolean) {
        group.setSelected(model.model, select)
    }

    fun isSelected(model: CButtonModel): Boolean {
        return group.isSelected(model.model)
    }

    val selectedButton: CAbstractButton?
        get() {
            // Returns null when no button in the group is selected.
            return buttons.firstOrNull { it.isSelected }
        }
}
