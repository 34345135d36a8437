/*
 * Drives Edit > Undo, Redo and Repeat through the shared editor of EditorFixture: menu commands
 * are clicked by their command keys, and Ctrl+Z is sent as raw key events to the main window's
 * root pane so that the bindings are found as the keyboard finds them. Enabled states are read
 * from each menu item's button model on the UI thread. A model document checks undo and redo of an
 * added art mesh, and a scene checks the same keys for a model track deleted from its menu.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.click
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.io.File

/** Edit > Undo, Redo and Repeat: enabled as the current document allows, and their keys. */
class EditMenuTest {

    @TempDir
    lateinit var dir: File

    /** Ctrl+Z (with Shift when [shift]) pressed in the main window, as the keyboard sends it. */
    private fun pressCtrlZ(shift: Boolean = false) {
        EditorFixture.focusMainWindow()
        onUi {
            val root = appCtrl.mainFrameCtrl.mainFrame.jFrame.rootPane
            val modifiers = InputEvent.CTRL_DOWN_MASK or (if (shift) InputEvent.SHIFT_DOWN_MASK else 0)
            // A press and then a release are dispatched, each with no key character; shift = true
            // gives CTRL_DOWN_MASK or SHIFT_DOWN_MASK as the modifiers.
            for (id in listOf(KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED)) root.dispatchEvent(KeyEvent(root, id, System.currentTimeMillis(), modifiers, KeyEvent.VK_Z, KeyEvent.CHAR_UNDEFINED))
        }
        // This empty UI task lets work queued by the key handling run before the test reads the
        // document.
        onUi { }
    }

    private fun enabled(cmd: String) = onUi { EditorFixture.menuItem(cmd).model.isEnabled }

    @Test
    fun ctrlZAndCtrlShiftZUndoAndRedoInAModelAndInAScene() {
        val doc = EditorFixture.newModel()
        click("CMD_ADD_BLANK_ART_MESH")
        assertTrue(enabled("CMD_UNDO"))
        // Nothing has been undone yet, so Redo is disabled.
        assertFalse(enabled("CMD_REDO"))
        pressCtrlZ()
        assertTrue(doc.modelSource.allArtMeshes.isEmpty())
        assertTrue(enabled("CMD_REDO"))
        pressCtrlZ(shift = true)
        assertEquals(1, doc.modelSource.allArtMeshes.size)

        val (scene, track) = AnimationTestSupport.sceneWithModel(dir, timeline = true)
        fun tracks() = onUi { scene.sceneSource.allTracks.filterIsInstance<CMvTrack_Live2DModel_Source>() }
        // the track's menu: delete
        AnimationTestSupport.trackMenu(track)[1].let { onUi { it.doClick() } }
        assertTrue(tracks().isEmpty())
        pressCtrlZ()
        // Undo brings back the same track object, not a copy, so list equality holds.
        assertEquals(listOf(track), tracks())
        pressCtrlZ(shift = true)
        assertTrue(tracks().isEmpty())
    }

    @Test
    fun repeatRunsTheLastCommandAgainWhileUndoIsEnabled() {
        val doc = EditorFixture.newModel()
        click("CMD_ADD_BLANK_ART_MESH")
        click("CMD_REPEAT")
        // Repeat adds a second blank mesh, so the count goes from 1 to 2.
        assertEquals(2, doc.modelSource.allArtMeshes.size)

        // undo is not repeated; with nothing left to undo, repeat is disabled as undo is
        click("CMD_UNDO")
        // Two undos are needed, one for each added mesh.
        click("CMD_UNDO")
        assertFalse(enabled("CMD_UNDO"))
        assertFalse(enabled("CMD_REPEAT"))
    }
}
