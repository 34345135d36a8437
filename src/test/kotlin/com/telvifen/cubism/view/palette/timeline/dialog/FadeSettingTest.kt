/*
 * Opens the fade settings dialog twice for a scene with a selected track. The first time it is
 * cancelled, and the undo manager's edit count is compared before and after. The second time the
 * scene's fade is chosen and the times are typed in seconds. The stored values are in
 * milliseconds, -1 before any setting and again after undo.
 */
package com.telvifen.cubism.view.palette.timeline.dialog

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.answer
import com.telvifen.cubism.EditorFixture.button
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.JRadioButton
import javax.swing.JTextField

/** Animation > Scene > Fade settings: the fade in and out of the scene's motion, in seconds, undone; cancelled, nothing to undo. */
class FadeSettingTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun fadeTimesOfTheSceneAreSetAndUndone() {
        val (doc, track) = AnimationTestSupport.sceneWithModel(dir, timeline = true)
        onUi { TimelineUtils.selectTrack(track) }
        assertEquals(listOf(-1, -1), listOf(doc.movieInfo.fadeInMSec, doc.movieInfo.fadeOutMSec))

        // cancelled, the dialog leaves no step to undo
        val undo = onUi { doc.currentEditMode!!.getLinkedUndoManager() }
        // Snapshot of the edit count, so a cancel that still recorded a step would show up.
        val steps = onUi { undo.editCount }
        EditorFixture.clickItemForDialog("CMD_FADE_SETTING")
        answer { dialog -> button(dialog.rootPane, "Cancel").doClick() }
        assertEquals(steps, onUi { undo.editCount })

        EditorFixture.clickItemForDialog("CMD_FADE_SETTING")
        answer { dialog ->
            val parts = EditorFixture.components(dialog.rootPane)
            // the first choice: the fade of the whole motion (the scene)
            parts.filterIsInstance<JRadioButton>()[0].doClick()
            // The first two text fields, fade in then fade out.
            val (fadeIn, fadeOut) = parts.filterIsInstance<JTextField>()
            fadeIn.text = "0.5"
            fadeOut.text = "1.25"
            button(dialog.rootPane, "OK").doClick()
        }
        // Seconds become milliseconds: 0.5 gives 500 and 1.25 gives 1250.
        assertEquals(listOf(500, 1250), listOf(doc.movieInfo.fadeInMSec, doc.movieInfo.fadeOutMSec))

        EditorFixture.command("CMD_UNDO")
        assertEquals(listOf(-1, -1), listOf(doc.movieInfo.fadeInMSec, doc.movieInfo.fadeOutMSec))
    }
}
