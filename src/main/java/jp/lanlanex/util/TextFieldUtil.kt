package jp.lanlanex.util

import java.awt.Color
import javax.swing.JPopupMenu
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.DefaultEditorKit
import javax.swing.text.JTextComponent

/**
 * Text field helpers: the edit menu on text components and marking a field whose input is wrong.
 */
object TextFieldUtil {
    val instance get() = this

    /** The background of a field whose input was refused. */
    private val ERROR_BACKGROUND = Color(255, 200, 200)

    /** Adds the cut / copy / paste / select-all context menu to the text component. */
    @JvmStatic
    fun setup(text: JTextComponent) {
        val menu = JPopupMenu()
        for (name in arrayOf(DefaultEditorKit.cutAction, DefaultEditorKit.copyAction, DefaultEditorKit.pasteAction, DefaultEditorKit.selectAllAction)) {
            // Actions the component lacks are left out, rather than shown as dead menu items.
            val action = text.actionMap.get(name) ?: continue
            // Only the menu item's text is set. The action's own name stays as it is.
            menu.add(action).text = when (name) {
                DefaultEditorKit.cutAction -> "Cut"
                DefaultEditorKit.copyAction -> "Copy"
                DefaultEditorKit.pasteAction -> "Paste"
                else -> "Select All"
            }
        }
        // Replaces any popup menu the component had before.
        text.componentPopupMenu = menu
    }

    /**
     * Marks the field's input as wrong: the background turns red and the text is selected, with
     * the focus in the field, until the text is next edited.
     */
    @JvmStatic
    fun showError(field: JTextField) {
        // Saved before the red background is set, so restore can put it back.
        val normal = field.background
        field.background = ERROR_BACKGROUND
        field.selectAll()
        field.requestFocusInWindow()
        // Any edit, including one made by code, restores the colour. The listener then removes
        // itself, so it runs once.
        field.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = restore()
            override fun removeUpdate(e: DocumentEvent) = restore()
            override fun changedUpdate(e: DocumentEvent) = restore()
            private fun restore() {
                field.background = normal
                field.document.removeDocumentListener(this)
            }
        })
    }
}
