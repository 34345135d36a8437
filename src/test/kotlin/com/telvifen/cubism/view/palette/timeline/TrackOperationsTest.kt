/*
 * Clicks items of a model track's timeline menu by index and checks the scene's tracks and the
 * track's name after each click. Items that open no dialog are clicked directly inside onUi.
 * Rename opens a dialog, so its click is queued and the dialog is answered afterwards. Undo and
 * redo go through the editor's commands, and the assertions show that these commands reach the
 * track changes.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.answer
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.AbstractButton
import javax.swing.JTextField

/** The menu of a track row of the timeline: duplicate, delete and rename, each undone; the name after the file. */
class TrackOperationsTest {

    @TempDir
    lateinit var dir: File

    // the items of a model track's menu: duplicate, delete, rename, name after the file, form edit, export
    private val duplicate = 0
    private val delete = 1
    private val rename = 2
    /**
     * This item shows as selected while the track's name follows its file, which is why a renamed
     * track reads false.
     */
    private val nameAfterFile = 3

    @Test
    fun duplicateDeleteAndRenameOfATrack() {
        val (doc, track) = AnimationTestSupport.sceneWithModel(dir, timeline = true)
        val scene = doc.sceneSource
        // Read on the UI thread on each call, and filtered to model tracks so that tracks of other
        // kinds in the scene do not count.
        fun modelTracks() = onUi { scene.allTracks.filterIsInstance<CMvTrack_Live2DModel_Source>() }

        AnimationTestSupport.trackMenu(track)[duplicate].let { onUi { it.doClick() } }
        assertEquals(2, modelTracks().size)
        val copy = modelTracks().first { it !== track }
        assertNotSame(track.guid, copy.guid)
        // The copy refers to the very same resource object rather than to a fresh load of the
        // model.
        assertTrue(copy.resourceRef === track.resourceRef)

        AnimationTestSupport.trackMenu(copy)[delete].let { onUi { it.doClick() } }
        assertEquals(listOf(track), modelTracks())
        EditorFixture.command("CMD_UNDO")
        assertEquals(2, modelTracks().size)
        EditorFixture.command("CMD_REDO")
        assertEquals(listOf(track), modelTracks())

        val item = AnimationTestSupport.trackMenu(track)[rename]
        EditorFixture.onUi { javax.swing.SwingUtilities.invokeLater { item.doClick() } }
        answer { dialog ->
            EditorFixture.find<JTextField>(dialog.rootPane).single().text = "Body"
            // The first button of the rename dialog is taken as the one that confirms it.
            EditorFixture.find<AbstractButton>(dialog.rootPane).first().doClick()
        }
        assertEquals("Body", track.name)
        assertTrue(track.renameFlag)
        EditorFixture.command("CMD_UNDO")
        // model is the name of the track's file, as the second test shows.
        assertEquals("model", track.name)
    }

    @Test
    fun nameAfterTheFileGivesARenamedTrackTheNameOfItsFileBack() {
        val (_, track) = AnimationTestSupport.sceneWithModel(dir, timeline = true)
        // Sets both fields as a rename through the menu would.
        onUi { track.name = "Body"; track.renameFlag = true }

        val item = AnimationTestSupport.trackMenu(track)[nameAfterFile]
        assertFalse(onUi { item.isSelected })
        onUi { item.doClick() }
        assertEquals("model", track.name)
        assertFalse(track.renameFlag)
        // chosen again, the track keeps the name it has and no longer follows its file
        AnimationTestSupport.trackMenu(track)[nameAfterFile].let { onUi { it.doClick() } }
        assertEquals("model", track.name)
        assertTrue(track.renameFlag)
    }
}
