/*
 * Checks that recording from the modeling view's toolbar produces a new scene document. The model
 * first gets an angle parameter and is saved, so the recorded track can point back to its file.
 * The record button is pressed once to start. It is pressed again on a separate thread, because
 * stopping opens a dialog that blocks that press until the test answers it. The new scene is found
 * as the difference between the project's scene documents before and after. Its single model track
 * must hold a key sequence and refer to the saved file.
 */
package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.addAngleParameters
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.view.gl.CanvasPictures
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The record button of the modeling view's toolbar: what the view plays while it records becomes a new animation. */
class MotionRecordTest {

    /**
     * JUnit creates this directory for each test and removes it afterwards.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun stoppingTheRecordingMakesASceneOfTheRecordedFrames() {
        val doc = EditorFixture.newModel()
        addAngleParameters(doc, "ParamAngleX")
        // Save As opens a file dialog, so it runs later and the test waits for the dialog and then
        // for doc.file to be set.
        EditorFixture.commandLater("CMD_SAVE_AS")
        EditorFixture.choose(EditorFixture.awaitDialog(), File(dir, "face"))
        EditorFixture.await { doc.file != null }

        fun scenes() = onUi { EditorFixture.appCtrl.currentProject.documents.filterIsInstance<CSceneDocument>() }
        // The scenes that already exist are kept so the one made by the recording can be found by
        // difference.
        val before = scenes()
        CanvasPictures.clickToolbarButton("btnRecordMotion")
        // The recording runs for 700 ms, so that more than 5 keys can be captured.
        Thread.sleep(700)
        // stopping asks for the target version of the new animation
        val stop = Thread { CanvasPictures.clickToolbarButton("btnRecordMotion") }.apply { start() }
        EditorFixture.press(EditorFixture.awaitDialog())
        // join waits until the second press has returned, after the dialog has been answered.
        stop.join()

        val scene = (scenes() - before.toSet()).single()
        val track = onUi { scene.sceneSource.allTracks }
            .filterIsInstance<CMvTrack_Live2DModel_Source>().single()
        // The recorded keys are in the first attribute of the track's key parameter effect.
        val keys = onUi { (track.keyParamEffect!!.attrList.first() as CMvAttrF).valueData as CMutableSequence }
        assertTrue(onUi { keys.points.size } > 5, "${onUi { keys.points.size }} keys")
        // This only holds because the model was saved before recording.
        assertEquals(doc.file, track.modelSourceFile)
        // The animations opened by the test are closed.
        AnimationTestSupport.closeAnimations()
    }
}
