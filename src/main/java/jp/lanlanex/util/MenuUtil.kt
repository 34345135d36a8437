package jp.lanlanex.util

import javax.swing.JMenuItem
import javax.swing.KeyStroke

/**
 * Menu item factories.
 */
object MenuUtil {
    val instance get() = this

    /** A menu item with the accelerator [keyCode] + [modifiers]; a key code of 0 gives none. */
    fun createMenuItem(text: String, keyCode: Int, modifiers: Int): JMenuItem {
        val item = JMenuItem(text)
        // Code 0 is VK_UNDEFINED, which would match no key.
        if (keyCode != 0) item.accelerator = KeyStroke.getKeyStroke(keyCode, modifiers)
        return item
    }
}
