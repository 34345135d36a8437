/*
 * Checks the export of a scene as video. The test sizes the scene's canvas and work area, confirms
 * that the menu item cannot be reached, then runs the command directly twice. Modal dialogs are
 * answered in order by answer blocks. The WebM choice must end in one information message, and the
 * MP4 choice must write a file that jcodec reads back with the expected frame count and size.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.answer
import com.telvifen.cubism.EditorFixture.choose
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.io.export.MotionSyncPresetDialog
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.JOptionPane

/** File > Export > Scene as video: the work area of the scene as an MP4 movie at the size and frame rate of the scene. */
class VideoExportTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun theWorkAreaIsWrittenAsAnMp4AndAFormatTheEncoderCannotWriteIsRefused() {
        EditorFixture.newModel()
        val scene = AnimationTestSupport.addScene()
        onUi {
            // These sizes are the dimensions checked on the written file below.
            scene.sceneSource.canvas.pixelWidth = 320
            scene.sceneSource.canvas.pixelHeight = 240
            // The work area runs from frame 2 to frame 6, both included: 6 - 2 + 1 = 5, the frame
            // count expected in the file.
            scene.movieInfo.workspaceStart = 2
            scene.movieInfo.workspaceEnd = 6
        }
        // without a licence the export menu is off
        assertFalse(EditorFixture.reachable("CMD_EXPORT_SCENE_AS_VIDEO"))

        // what the item runs past the gate: WebM is refused before any frame is rendered
        EditorFixture.commandLater("CMD_EXPORT_SCENE_AS_VIDEO")
        // Each answer handles the next dialog shown; this one picks WebM and confirms the preset
        // dialog.
        answer { MotionSyncPresetDialog.webmRadio.doClick(); EditorFixture.pressOk(it.rootPane) }
        var told = false
        answer {
            // single() throws unless exactly one JOptionPane is found, so told is true only for
            // one information-type message.
            told = EditorFixture.find<JOptionPane>(it).single().messageType == JOptionPane.INFORMATION_MESSAGE
            EditorFixture.pressOk(it)
        }
        assertTrue(told)

        val file = File(dir, "scene.mp4")
        // commandLater lets the test go on and answer the modal dialogs that the command opens.
        EditorFixture.commandLater("CMD_EXPORT_SCENE_AS_VIDEO")
        answer { MotionSyncPresetDialog.mp4Radio.doClick(); EditorFixture.pressOk(it.rootPane) }
        // The file chooser is given the target file inside the temporary directory.
        answer { choose(it, file) }
        // An empty block on the UI thread makes the checks below wait for the UI work queued
        // before it.
        onUi { }
        // A failed command would appear in the fixture's error list, which is printed when the
        // assertion fails.
        assertTrue(EditorFixture.errors.none { it.startsWith("command failed") }, "${EditorFixture.errors}")

        NIOUtils.readableChannel(file).use { channel ->
            val grab = FrameGrab.createFrameGrab(channel)
            assertEquals(5, grab.videoTrack.meta.totalFrames)
            assertEquals(listOf(320, 240), grab.mediaInfo.dim.let { listOf(it.width, it.height) })
        }
        // Closes the animation documents opened by addScene.
        AnimationTestSupport.closeAnimations()
    }
}
