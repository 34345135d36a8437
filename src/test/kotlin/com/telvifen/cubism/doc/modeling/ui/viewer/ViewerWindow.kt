package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.webSocket.ExternalAppServer
import java.awt.Component
import java.awt.Container
import java.awt.event.KeyEvent
import java.awt.event.WindowEvent
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent

/**
 * The model viewer as the editor opens it (Modeling > Viewer, CMD_SHOW_VIEWER), driven as a user
 * does: its menus, buttons and fields. The texts of the viewer are message keys, which show empty
 * without the message tables, so widgets are found by their place.
 */
class ViewerWindow private constructor(val dialog: JDialog) {

    /** The viewer the dialog shows (the viewer registers itself with the external-app server while open). */
    val ui: ViewerUI_Main = onUi { ExternalAppServer.viewer as ViewerUI_Main }

    /** Item [item] (separators not counted) of the menu at [menu] of the viewer's menu bar. */
    fun menuItem(menu: Int, item: Int): JMenuItem = onUi {
        val m = dialog.jMenuBar.getMenu(menu)
        (0 until m.itemCount).mapNotNull { m.getItem(it) }[item]
    }

    /** The visible buttons of the viewer with the text [text]. */
    fun buttons(text: String): List<AbstractButton> = onUi { buttons(dialog, text) }

    /** Closes the viewer with its close box and waits until the editor has handled it. */
    fun close() {
        onUi { dialog.dispatchEvent(WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)) }
        onUi { }
        onUi { }
    }

    companion object {
        /** Opens the viewer on the current model document. */
        fun open(): ViewerWindow {
            val before = EditorFixture.openDialogs()
            EditorFixture.commandLater("CMD_SHOW_VIEWER")
            return ViewerWindow(EditorFixture.awaitDialog(15_000) { it !in before })
        }

        fun components(c: Component): List<Component> =
            listOf(c) + (c as? Container)?.components.orEmpty().flatMap { components(it) }

        fun buttons(c: Component, text: String): List<AbstractButton> =
            components(c).filterIsInstance<AbstractButton>().filter { it.text == text && it.isShowing }

        /** Presses [button], which opens a modal dialog, and returns that dialog once it shows. */
        fun clickForDialog(button: AbstractButton): JDialog {
            val before = EditorFixture.openDialogs()
            SwingUtilities.invokeLater { button.doClick() }
            return EditorFixture.awaitDialog { it !in before }
        }

        /** Types [text] into [field] key by key, as the keyboard does. */
        fun type(field: JTextComponent, text: String) = onUi {
            field.requestFocusInWindow()
            for (ch in text) {
                field.dispatchEvent(KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch))
            }
        }
    }
}
