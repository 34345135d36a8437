package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.JButton

/** Animation > Bake parameter controller results (CMD_PARAM_CTRL_BAKE) on the current scene. */
class SceneBakeTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun aSceneWithoutParameterControllersIsOnlyToldSo() {
        val (doc, _) = AnimationTestSupport.sceneWithModel(dir)
        val scenes = onUi { doc.animationContent.animation.scenes.size }

        EditorFixture.commandLater("CMD_PARAM_CTRL_BAKE")
        // a notice with one button, not the choice where to keep the result
        EditorFixture.answer { dialog ->
            assertTrue(EditorFixture.isMessage(dialog))
            assertEquals(1, EditorFixture.components(dialog).filterIsInstance<JButton>().size)
            EditorFixture.pressOk(dialog)
        }
        assertEquals(scenes, onUi { doc.animationContent.animation.scenes.size })
        AnimationTestSupport.closeAnimations()
    }
}
