package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.JButton

/** Animation > Bake parameter controller results (CMD_PARAM_CTRL_BAKE) on the current scene: refused without controllers, else keys written. */
class SceneBakeTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun aSceneWithoutParameterControllersIsOnlyToldSo() {
        val (doc, _) = AnimationTestSupport.sceneWithModel(dir)
        // The scene count is taken first, so a result kept as a new scene would show up as one
        // more.
        val scenes = onUi { doc.animationContent.animation.scenes.size }

        EditorFixture.clickItemForDialog("CMD_PARAM_CTRL_BAKE")
        // a notice with one button, not the choice where to keep the result
        EditorFixture.answer { dialog ->
            assertTrue(EditorFixture.isMessage(dialog))
            // One button means a notice; the choice of where to keep the result would offer more.
            assertEquals(1, EditorFixture.components(dialog).filterIsInstance<JButton>().size)
            EditorFixture.pressOk(dialog)
        }
        assertEquals(scenes, onUi { doc.animationContent.animation.scenes.size })
        AnimationTestSupport.closeAnimations()
    }

    @Test
    fun aControllerOnAMoc3TrackIsBakedIntoKeysOfItsParameter() {
        val (tracks, mesh) = AnimationTestSupport.moc3Scene(dir)
        val track = tracks.single()
        // ParamAngleX keyed from 0 at the start to 30 at the end, a controller of it put where the mesh lies at the start
        val angle = onUi { track.getKeyParam()!!.attrList.single() as CMvAttrF }
        val end = onUi { track.sceneSource.movieInfo.duration }
        // Setting keys only at frame 0 and the last frame gives a ramp for the bake to overwrite.
        onUi { angle.setValueAuto(0, 0f); angle.setValueAuto(end, 30f) }
        AnimationTestSupport.addController(track, mesh)

        // baked in place: every frame of the track keyed, the controller holding the mesh where it was put
        EditorFixture.clickItemForDialog("CMD_PARAM_CTRL_BAKE").let { EditorFixture.press(it, 1); EditorFixture.awaitClosed(it) }
        // Frames 0 to end inclusive, so end + 1 keys.
        assertEquals((0..end).toList(), onUi { angle.keyFrames.sorted() })
        // Near 0 at the second-last frame, unlike the 0 to 30 ramp there: the controller holds the
        // mesh where it was put.
        assertEquals(0.0, onUi { angle.getDoubleValue(end - 1) }, 0.01)
        EditorFixture.command("CMD_UNDO")
        // One undo removes every baked key, leaving only the two set by hand.
        assertEquals(listOf(0, end), onUi { angle.keyFrames.sorted() })
        AnimationTestSupport.closeAnimations()
    }
}
