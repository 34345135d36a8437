package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.AppContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import res.Core_Res
import java.io.File

/** The shortcuts: the editor's map, the platform's over it, the user's file, and the setting dialog's save, export and import. */
class ShortcutManagerTest {

    @TempDir
    lateinit var dir: File

    /**
     * The user's file lives in the temp dir, so the real data dir is not touched.
     */
    private val userFile get() = File(dir, AppContext.shortcutFileName())

    /** Loads as the main window does on Windows. */
    private fun load(): ShortcutManager = ShortcutManager().apply {
        // Read in this order: the editor map, then the Windows map over it, then the user's file
        // over both.
        loadShortcuts(
            Core_Res.getResource(AppContext.shortcutResourceName() + ".xml"),
            Core_Res.getResource(AppContext.shortcutResourceName() + "_win.xml"),
            userFile)
    }

    /**
     * null when the command has no binding.
     */
    private fun ShortcutManager.keys(id: String) = keymap().findBinding(id)?.strokes?.map { it.toText() }

    /**
     * Parsing and printing again gives each stroke its one written form, so texts compare equal.
     */
    private fun stroke(text: String) = ShortcutStroke.parse(text).toText()

    @Test
    fun thePlatformMapAndTheUsersFileAreReadOverTheEditorsMap() {
        // An empty key takes the command's shortcut away.
        userFile.writeText("""<shortcuts version="40"><command id="CMD_SAVE" key="F5"/><command id="CMD_COPY" key=""/></shortcuts>""")
        val manager = load()

        // Redo's two strokes come from the platform map.
        assertEquals(listOf(stroke("CTRL+Y"), stroke("CTRL+SHIFT+Z")), manager.keys("CMD_REDO"))
        assertEquals(listOf(stroke("F5")), manager.keys("CMD_SAVE"))
        // Paste keeps the stroke of the editor map.
        assertEquals(listOf(stroke("MENU+V")), manager.keys("CMD_PASTE"))
        // the user took the key off copy: still a command, no shortcut
        assertNull(manager.keymap().findBinding("CMD_COPY"))
        assertTrue(manager.keymap().contains("CMD_COPY"))
    }

    @Test
    fun aShortcutChangedInTheDialogIsThereOnTheNextStart() {
        val manager = load()
        // OK in the setting dialog: the edited bindings go to the keymap and to the user's file
        manager.bindings.getTable().getMap()["CMD_UNDO"]!!.setName("CTRL+U")
        manager.settings.apply(manager.bindings)
        manager.bindings.save()
        assertEquals(listOf(stroke("CTRL+U")), manager.keys("CMD_UNDO"))

        // A fresh manager reads the saved file. Undo shows the change, and other commands keep
        // their strokes.
        val next = load()
        assertEquals(listOf(stroke("CTRL+U")), next.keys("CMD_UNDO"))
        assertEquals(listOf(stroke("ALT+F4")), next.keys("CMD_EXIT"))
    }

    @Test
    fun exportedShortcutsImportBackAndOtherFilesAreRefused() {
        val manager = load()
        val exported = File(dir, "mine.xml")
        // The export is taken before the edit, so the import brings back MENU+S.
        manager.exportTo(exported)
        manager.bindings.getTable().getMap()["CMD_SAVE"]!!.setName("F9")

        assertTrue(manager.importFrom(exported))
        assertEquals(stroke("MENU+S"), manager.bindings.getTable().getMap()["CMD_SAVE"]!!.getNameStroke().toText())

        val other = File(dir, "other.xml").apply { writeText("<keys/>") }
        // A file not in the shortcut format is refused and returns false.
        assertFalse(manager.importFrom(other))
    }
}
