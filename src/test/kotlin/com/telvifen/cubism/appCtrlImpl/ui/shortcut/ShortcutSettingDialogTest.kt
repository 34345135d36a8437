package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.AppContext
import com.telvifen.cubism.CommandCategory
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.press
import com.telvifen.util.ResourceUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Robot
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

/** Settings > Shortcuts: a key pressed for a command (or read by Import from a file Export wrote) is its shortcut in the menus and in the user's file after OK. */
class ShortcutSettingDialogTest {

    @Test
    fun aKeyPressedForACommandBecomesItsShortcut() {
        appCtrl
        // The manager is the main window's own, so the change below shows in its menus.
        val manager = onUi { appCtrl.mainFrameCtrl.shortcutManager }
        // Kept to put Save As back in the finally block.
        val before = onUi { manager.keymap().findBinding("CMD_SAVE_AS")!!.strokes.map { it.toText() } }
        val dialog = EditorFixture.clickItemForDialog("CMD_SHORTCUT_SETTINGS")
        try {
            // the first shortcut field of the Save As row
            val field = onUi {
                val label = find<JLabel>(dialog).single { it.isShowing && it.text == "CMD_SAVE_AS" }
                // The label's grandparent is the row that holds its shortcut fields.
                val row = label.parent.parent
                find<JTextField>(row).first { it.isShowing }
            }
            // The click opens a modal key input dialog, so it is sent from a queued task.
            SwingUtilities.invokeLater {
                // Press, release, then click at (5, 5) with button 1, as a real click gives.
                for (id in listOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
                    field.dispatchEvent(MouseEvent(field, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1))
                }
            }
            val input = EditorFixture.awaitDialog { it !== dialog }
            // The robot types into the active window, so the input dialog must be active first.
            EditorFixture.await { input.isActive }
            Robot().apply { keyPress(KeyEvent.VK_F6); keyRelease(KeyEvent.VK_F6) }
            EditorFixture.awaitClosed(input)
            // the buttons right of the list, from Import to Export (the column of the last "..." one): Export writes
            // the key map, Import reads one back, here edited to F7
            val (import, export) = onUi { find<JButton>(find<JButton>(dialog).last { it.isShowing && it.text == "..." }.parent).let { it.first() to it.last() } }
            // The file is deleted right after creation, so Export writes a new file under a free
            // name.
            val file = File.createTempFile("keys", ".xml").also { it.delete() }
            EditorFixture.choose(EditorFixture.clickForDialog(export), file)
            // Export and Import each end with a notice that is answered with OK.
            EditorFixture.answer({ it !== dialog }) { EditorFixture.pressOk(it) }
            // Only the quoted value "F6" is replaced, so other text containing F6 stays.
            file.writeText(file.readText().replace("\"F6\"", "\"F7\""))
            EditorFixture.choose(EditorFixture.clickForDialog(import), file)
            EditorFixture.answer({ it !== dialog }) { EditorFixture.pressOk(it) }
            press(dialog)
            // The empty block runs the events of OK before the checks.
            onUi { }

            assertEquals(listOf("F7"), onUi { manager.keymap().findBinding("CMD_SAVE_AS")!!.strokes.map { it.toText() } })
            assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), onUi { appCtrl.mainFrameCtrl.viewCtrl.menuItemFileSaveAs.jMenuItem.accelerator })
            // OK also writes the user's file in the data dir.
            assertTrue(File(ResourceUtils.getDataDir(), AppContext.shortcutFileName()).readText().contains("F7"))
        } finally {
            // Still open when a step failed.
            onUi { if (dialog.isShowing) dialog.dispose() }
            onUi {
                // The test wrote the real user's file, so the stroke Save As had is put back and
                // saved.
                manager.bindings.getTable().getMap()["CMD_SAVE_AS"]!!.setName(before.first())
                manager.settings.apply(manager.bindings)
                manager.bindings.save()
            }
        }
    }

    @Test
    fun theGroupComboShowsAndChoosingAnotherGroupListsItsCommands() {
        appCtrl
        val dialog = EditorFixture.clickItemForDialog("CMD_SHORTCUT_SETTINGS")
        try {
            // the combo box of the command groups, next to its label above the list
            val combo = onUi { find<JComboBox<*>>(dialog).singleOrNull { it.isShowing && it.getItemAt(0) is CommandCategory } }
            assertTrue(combo != null, "no group combo box shows in the dialog")
            val other = onUi { combo!!.getItemAt(1) as CommandCategory }
            // The first node name of the second group, expected as a label text once that group is
            // chosen.
            val title = other.getCommandSets().first().getNodes().first().getName()
            val shown = { onUi { find<JLabel>(dialog).filter { it.isShowing }.map { it.text } } }
            assertFalse(title in shown(), "$title listed before choosing $other")
            onUi { combo!!.selectedIndex = 1 }
            assertTrue(title in shown(), "$title not listed after choosing $other: ${shown()}")
        } finally {
            onUi { if (dialog.isShowing) dialog.dispose() }
        }
    }
}
