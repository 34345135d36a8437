/*
 * Drives the viewer's Physics and Edit menus through ViewerWindow. It covers exporting and
 * importing physics presets by file chooser, setting the physics rate in the group settings,
 * copying and pasting a setting with undo, and the physics import item without a licence. Each
 * test starts from File > New, opens the viewer and closes it around its assertions. Menu items
 * are reached by the indices in the companion object, and Swing values are read inside onUi.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsSettingsModel
import com.telvifen.ui.control.JSlidableField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import javax.swing.JComboBox
import javax.swing.JFileChooser

/** The Physics and Edit menus of the viewer: presets, the physics fps, copy and paste (job 79). */
class PhysicsPresetsAndFpsTest {

    @Test
    fun exportedPresetsComeBackByImportAndAreOfferedForANewSetting() {
        EditorFixture.newModel()
        val viewer = ViewerWindow.open()
        // Taking the absolute file and deleting it first means the contains check below cannot
        // pass on output left by an earlier run.
        val exported = File("target/physics-presets-out.xml").absoluteFile.also { it.delete() }
        chooseFile(viewer, PRESET_EXPORT, exported)
        // The export holds at least the built-in preset named Default.
        assertTrue(exported.readText().contains("<name>Default</name>"))

        val imported = File("target/physics-presets-in.xml").absoluteFile
        // The import file is the export with Default renamed to Long hair, so importing it adds
        // one preset under a new name.
        imported.writeText(exported.readText().replace("<name>Default</name>", "<name>Long hair</name>"))
        chooseFile(viewer, PRESET_IMPORT, imported)

        // the new-setting dialog offers the imported pendulum, and the user's preset file keeps it
        val dialog = EditorFixture.clickForDialog(EditorFixture.button(viewer.dialog, "..."))
        // The dialog's last combo box lists the pendulums, and each item is read by index and
        // turned into text.
        val pendulums = onUi { EditorFixture.find<JComboBox<*>>(dialog).last().let { c -> (0 until c.itemCount).map { c.getItemAt(it).toString() } } }
        EditorFixture.press(dialog, "Cancel")
        viewer.close()
        // The list is an empty first item, then the built-in preset, then the imported one, in
        // that order.
        assertEquals(listOf("", "Default", "Long hair"), pendulums)
        // The import was also written into the user's preset file, not only into the open dialog.
        assertTrue(PhysicsSettingsModel.presetFile().readText().contains("<name>Long hair</name>"))
    }

    @Test
    fun theGroupSettingsSetTheModelsFpsAndTheViewerRunsAtIt() {
        val doc = EditorFixture.newModel()
        val viewer = ViewerWindow.open()
        val dialog = EditorFixture.clickForDialog(viewer.menuItem(PHYSICS, GROUP_SETTINGS))
        // The group settings dialog holds a single slidable field, the fps, which is set to 30
        // here.
        onUi { EditorFixture.find<JSlidableField>(dialog).single().setNumber(30.0, true) }
        EditorFixture.press(dialog, "OK")
        // The empty onUi call lets the UI thread catch up with the OK before the values are read.
        onUi { }

        // The rate lands in the model's physics settings, and the viewer's ui reports the same 30.
        assertEquals(30, doc.modelSource.physicsSettingsSourceSet.settingFPS)
        assertEquals(30, onUi { viewer.ui.count() })
        // the model view was restarted at the new rate
        assertTrue(onUi { viewer.ui.viewerPanel.viewPanel().viewPanel.isAnimationStarted })
        // The failure message lists all logged errors, so any error mentioning an exception during
        // the restart shows up.
        assertTrue(EditorFixture.errors.none { it.contains("Exception") }, "${EditorFixture.errors}")
        viewer.close()
    }

    @Test
    fun aCopiedSettingIsPastedUnderAFreeNameAndUndoTakesThePasteBack() {
        val doc = EditorFixture.newModel()
        val viewer = ViewerWindow.open()
        // This is the helper of the other viewer test, shared so both tests add a setting the same
        // way.
        PhysicsSettingsWindowTest.addSetting(viewer, "Hair")
        onUi { viewer.menuItem(EDIT, COPY).doClick() }
        onUi { viewer.menuItem(EDIT, PASTE).doClick() }
        // The names are read after the paste and before the undo.
        val names = doc.modelSource.physicsSettingsSourceSet.sources.map { it.name }
        onUi { viewer.menuItem(EDIT, UNDO).doClick() }
        val afterUndo = doc.modelSource.physicsSettingsSourceSet.sources.map { it.name }
        viewer.close()

        assertEquals(2, names.size)
        assertEquals("Hair", names[0])
        // The paste must not reuse the name Hair. Only that the name differs and is not blank is
        // checked, not which name is chosen.
        assertTrue(names[1] != "Hair" && names[1].isNotBlank(), "pasted as ${names[1]}")
        // Undo takes back only the paste and leaves the original setting.
        assertEquals(listOf("Hair"), afterUndo)
    }

    @Test
    fun physicsImportStaysOffWithoutALicence() {
        EditorFixture.newModel()
        val viewer = ViewerWindow.open()
        // The state is read while the viewer is still open.
        val enabled = onUi { viewer.menuItem(PHYSICS, PHYSICS_IMPORT).isEnabled }
        viewer.close()
        assertFalse(enabled)
    }

    /**
     * Opens the chooser of the given Physics menu item, sets the file and approves it as the
     * approve button would. The empty onUi at the end lets the UI thread finish before the caller
     * reads the file.
     */
    private fun chooseFile(viewer: ViewerWindow, item: Int, file: File) {
        val dialog = EditorFixture.clickForDialog(viewer.menuItem(PHYSICS, item))
        onUi {
            val chooser = EditorFixture.find<JFileChooser>(dialog).single()
            chooser.selectedFile = file
            chooser.approveSelection()
        }
        onUi { }
    }

    private companion object {
        // the viewer's menus and their items, separators not counted
        const val EDIT = 0
        /**
         * Edit's items are undo at 0, copy at 2 and paste at 3. The other viewer test uses index 1
         * as redo.
         */
        const val UNDO = 0
        const val COPY = 2
        const val PASTE = 3
        const val PHYSICS = 1
        /**
         * The Physics menu's items run from group settings at 1 to preset export at 4.
         */
        const val GROUP_SETTINGS = 1
        const val PHYSICS_IMPORT = 2
        const val PRESET_IMPORT = 3
        const val PRESET_EXPORT = 4
    }
}
