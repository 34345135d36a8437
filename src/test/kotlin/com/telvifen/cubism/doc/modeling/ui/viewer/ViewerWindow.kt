package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.webSocket.ExternalAppServer
import java.awt.event.WindowEvent
import javax.swing.JDialog
import javax.swing.JMenuItem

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
        // JMenu.getItem gives null for separators, so mapNotNull leaves only real items and keeps
        // [item] free of separators.
        val m = dialog.jMenuBar.getMenu(menu)
        (0 until m.itemCount).mapNotNull { m.getItem(it) }[item]
    }

    /** Closes the viewer with its close box and waits until the editor has handled it. */
    fun close() {
        // WINDOW_CLOSING acts like the close box, so the viewer's own close handling runs, not
        // just a dispose.
        onUi { dialog.dispatchEvent(WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)) }
        // A second empty pass lets events posted by the close handler run too.
        onUi { }
        onUi { }
    }

    companion object {
        /** Opens the viewer on the current model document. */
        fun open(): ViewerWindow {
            // Dialogs already open are recorded so the viewer's new dialog can be told apart.
            val before = EditorFixture.openDialogs()
            EditorFixture.pressLater(EditorFixture.menuItem("CMD_SHOW_VIEWER"))
            // The viewer may take up to 15 s to appear. It must be registered with the server
            // before the constructor reads ui.
            return ViewerWindow(EditorFixture.awaitDialog(15_000) { it !in before })
        }
    }
}
