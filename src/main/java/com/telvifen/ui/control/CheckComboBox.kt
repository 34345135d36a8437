package com.telvifen.ui.control

import java.awt.Component
import javax.swing.ComboBoxModel
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.ListCellRenderer

/**
 * 項目にチェックを付けられるコンボボックス.
 *
 * Choosing an item in the popup toggles its check and leaves the popup open, so several items can
 * be checked in one go; the closed box shows the checked items' names. The action listeners run on
 * every choice, with the chosen item as the selected one.
 */
class CheckComboBox<E : CheckComboBox.CheckItem>(model: ComboBoxModel<E>) : JComboBox<E>(model) {

    /** チェックの付く項目 */
    open class CheckItem(val text: String, private var checked: Boolean = false) {
        fun isChecked(): Boolean = checked

        fun setChecked(v: Boolean) {
            checked = v
        }

        override fun toString(): String = text
    }

    /** True from a choice made in the open popup until the popup's attempt to close after it. */
    private var keepOpen = false

    init {
        // Arrow keys in the popup move the highlight only; choosing is by click or Enter.
        putClientProperty("JComboBox.isTableCellEditor", true)
        renderer = CheckRenderer()
        addActionListener {
            // A null or non-CheckItem selection toggles nothing.
            val item = selectedItem as? CheckItem ?: return@addActionListener
            item.setChecked(!item.isChecked())
            // A choice made while the popup is closed toggles the item without keeping anything
            // open.
            if (isPopupVisible) keepOpen = true
            repaint()
        }
    }

    override fun setPopupVisible(v: Boolean) {
        // Swallows exactly one close request after a choice; the flag is cleared, so the next
        // close works.
        if (!v && keepOpen) {
            keepOpen = false
            return
        }
        super.setPopupVisible(v)
    }

    private inner class CheckRenderer : ListCellRenderer<E> {
        /**
         * One check box draws every cell, so each property is set on every call to keep cells from
         * inheriting one another's state.
         */
        private val box = JCheckBox()

        override fun getListCellRendererComponent(
            list: JList<out E>?, value: E?, index: Int, isSelected: Boolean, cellHasFocus: Boolean
        ): Component {
            // Index -1 is the closed box, not a popup row.
            if (index < 0) {
                // The closed box: the names of all checked items.
                box.text = (0 until model.size).map { model.getElementAt(it) }
                    .filter { it.isChecked() }.joinToString(", ") { it.text }
                box.isSelected = false
                box.isBorderPainted = false
                box.icon = EmptyIcon
            } else {
                box.text = value?.text ?: ""
                box.isSelected = value?.isChecked() ?: false
                box.icon = null
            }
            // Transparent in the closed box, so the combo box's own background shows through.
            box.isOpaque = index >= 0
            box.background = if (isSelected && index >= 0) list?.selectionBackground else list?.background
            box.foreground = if (isSelected && index >= 0) list?.selectionForeground else list?.foreground
            // Follows the combo box's enabled state, not the list's.
            box.isEnabled = this@CheckComboBox.isEnabled
            box.font = list?.font
            return box
        }
    }

    /** No check mark in the closed box. */
    private object EmptyIcon : javax.swing.Icon {
        override fun paintIcon(c: Component?, g: java.awt.Graphics?, x: Int, y: Int) {}
        override fun getIconWidth(): Int = 0
        override fun getIconHeight(): Int = 0
    }
}
