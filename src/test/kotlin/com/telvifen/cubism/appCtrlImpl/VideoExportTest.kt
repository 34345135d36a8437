package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.answer
import com.telvifen.cubism.EditorFixture.choose
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.JOptionPane

/** File > Export > Scene as video: without a video encoder the user is told and nothing is written. */
class VideoExportTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun withoutAnEncoderTheExportIsRefused() {
        EditorFixture.newModel()
        AnimationTestSupport.addScene()
        val file = File(dir, "scene.mp4")

        EditorFixture.commandLater("CMD_EXPORT_SCENE_AS_VIDEO")
        answer { EditorFixture.pressOk(it.rootPane) }
        answer { choose(it, file) }
        var told = false
        answer {
            told = EditorFixture.components(it.rootPane).any { c -> c is JOptionPane && c.messageType == JOptionPane.ERROR_MESSAGE }
            it.dispose()
        }
        assertTrue(told)
        assertFalse(file.exists())
        assertTrue(EditorFixture.errors.none { it.startsWith("command failed") }, "${EditorFixture.errors}")
    }
}
