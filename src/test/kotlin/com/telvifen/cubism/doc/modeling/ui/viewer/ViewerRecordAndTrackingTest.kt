/*
 * Checks the viewer's cursor tracking and its recording. A mouse drag over the model view turns
 * ParamAngleX, and the recorded frames become keys of either a new animation or a scene added to
 * the open one, as the record settings choose. A third test checks that shuffle during continuous
 * play selects another scene. The recording tests first save the model to a temporary folder
 * through Save As, because the scene track refers to the model by its file. Each recording test
 * closes the animations it made at the end.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.AbstractButton
import javax.swing.JRadioButton
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The viewer's cursor tracking (dragging over the model) and its recording of it (job 80). */
class ViewerRecordAndTrackingTest {

    /**
     * JUnit gives each test a new, empty folder and deletes it afterwards; Save As writes the
     * model there.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun theHeadFollowsTheDragAndTheRecordingBecomesANewAnimation() {
        val doc = savedModel()
        val viewer = ViewerWindow.open()
        val shown = onUi { viewer.ui.viewerData.modelContext().model().parameterSet }
        val view = onUi { viewer.ui.viewerPanel.viewPanel().viewPanel.jComponent }

        // Recording starts before the drag, so the whole movement is captured.
        onUi { viewer.ui.recordButton.doClick() }
        // pressed in the middle and dragged to three quarters of the width: half a turn to the right
        onUi {
            // Both events carry the left button's mask and are sent straight to the view
            // component.
            view.dispatchEvent(MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK, view.width / 2, view.height / 2, 1, false, MouseEvent.BUTTON1))
            view.dispatchEvent(MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0L, InputEvent.BUTTON1_DOWN_MASK, view.width * 3 / 4, view.height / 2, 0, false, MouseEvent.NOBUTTON))
        }
        // Tracking follows the cursor over time, so 1.5 seconds let the angle settle and the
        // recording gather frames.
        Thread.sleep(1_500)
        val followed = onUi { shown["ParamAngleX"]!!.value }
        onUi { viewer.ui.recordButton.doClick() }
        val recorded = onUi { viewer.ui.recordedFrames.size }
        viewer.close()
        // the recording goes into a new animation: its target version is asked for
        EditorFixture.press(EditorFixture.awaitDialog())

        // Moving from 1/2 to 3/4 of the width covers half of the way to the right edge, and half
        // of the angle's maximum of 30 gives 15, allowed to be off by 1.
        assertEquals(15f, followed, 1f)
        assertTrue(recorded > 10, "$recorded frames")
        // The new animation becomes the current scene document only after a while, so the test
        // waits for it.
        EditorFixture.await { EditorFixture.appCtrl.currentDoc is CSceneDocument }
        val track = onUi { (EditorFixture.appCtrl.currentDoc as CSceneDocument).sceneSource.allTracks }
            .filterIsInstance<CMvTrack_Live2DModel_Source>().single()
        // The attribute id is the parameter id with the prefix Param__, so ParamAngleX becomes
        // Param__ParamAngleX.
        val angle = onUi { track.keyParamEffect!!.attrList.first { it.id.idString == "Param__ParamAngleX" } as CMvAttrF }
        // a key per frame of the scene the recording lasted, ending where the drag left the head
        val keys = onUi { (angle.valueData as CMutableSequence).points.size }
        assertTrue(keys > 10, "$keys keys of $recorded frames")
        // duration - 1 is the track's last frame.
        assertEquals(15.0, onUi { angle.getDoubleValue(track.duration - 1) }, 1.0)
        // The track refers to the saved file, which is why savedModel saves before recording.
        assertEquals(doc.file, track.modelSourceFile)
        // Closes the animations so later tests start without one open.
        AnimationTestSupport.closeAnimations()
    }

    @Test
    fun withAddToTheOpenAnimationChosenTheRecordingIsAddedToItAsAScene() {
        savedModel()
        // Kept so the model's tab can be made current again after addScene switches to the
        // animation.
        val modelView = onUi { EditorFixture.appCtrl.currentViewContext }
        val animation = AnimationTestSupport.addScene().animationContent.animation
        onUi { EditorFixture.appCtrl.currentViewContext = modelView } // the model's tab
        val viewer = ViewerWindow.open()
        // pressLater does not wait, so the test can go on to wait for the settings dialog the
        // button opens.
        EditorFixture.pressLater(onUi { viewer.ui.recordSettingsButton.jComponent as AbstractButton })
        // Any dialog other than the viewer's own is taken to be the record settings.
        val settings = EditorFixture.awaitDialog { it !== viewer.dialog }
        // The second radio button is the choice of adding to the open animation.
        onUi { EditorFixture.find<JRadioButton>(settings)[1].doClick() }
        EditorFixture.press(settings)
        // The test waits until the dialog has closed, so the choice is in effect before recording
        // starts.
        EditorFixture.awaitClosed(settings)

        onUi { viewer.ui.recordButton.doClick() }
        // Half a second of recording with no drag is enough to give the new scene more than one
        // key.
        Thread.sleep(500)
        onUi { viewer.ui.recordButton.doClick() }
        viewer.close()

        // The recording arrives as a second scene after a while; the next line reads it at index
        // 1.
        EditorFixture.await { onUi { animation.scenes.size } == 2 }
        val track = onUi { animation.scenes[1].allTracks }.filterIsInstance<CMvTrack_Live2DModel_Source>().single()
        // The first attribute of the track's key parameter effect must hold more than one point.
        assertTrue(onUi { track.keyParamEffect!!.attrList.first().let { (it as CMvAttrF).valueData as CMutableSequence }.points.size } > 1)
        // No dialog is left open, unlike the first test, where a new animation asks for its target
        // version.
        assertTrue(EditorFixture.openDialogs().isEmpty())
        AnimationTestSupport.closeAnimations()
    }

    /** File > New with the parameter ParamAngleX, saved as a file (the model a scene track shows). */
    private fun savedModel(): CModelingDocument {
        val doc = EditorFixture.newModel()
        val source = doc.modelSource
        onUi {
            val angle = CParameterSource(source.handler.createId(CParameterId("ParamAngleX")), "Angle X", -30f, 30f, 0f)
            source.handler.addParameter(source.rootParameterGroup, angle, 0)
            source.updateParamInstanceKeepValue()
        }
        // Save As is sent without waiting, and choose then fills in the chooser with the file face
        // in the temporary folder.
        EditorFixture.commandLater("CMD_SAVE_AS")
        EditorFixture.choose(EditorFixture.awaitDialog(), File(dir, "face"))
        // Saving finishes after the chooser has closed, so the test waits until the document has a
        // file.
        EditorFixture.await { doc.file != null }
        return doc
    }

    @Test
    fun shuffleInContinuousPlayMovesOnToAnotherSceneOfTheRebuiltList() {
        EditorFixture.newModel()
        val viewer = ViewerWindow.open()
        val scenes = onUi { viewer.ui.motionManager.sceneComboBox()!!.getJComboBox() }
        onUi { viewer.menuItem(2, 0).doClick() } // Scene menu: the lists are built again
        // This is the index selected after the rebuild, which the shuffle must move away from.
        val first = onUi { scenes.selectedIndex }
        // Continuous play is switched on before shuffle is clicked.
        onUi { viewer.ui.continuousPlayButton.jComponent.let { it as javax.swing.AbstractButton }.doClick() }
        onUi { viewer.ui.shuffleButton.jComponent.let { it as javax.swing.AbstractButton }.doClick() }
        val next = onUi { scenes.selectedIndex }
        viewer.close()

        // Only the first two errors are shown on failure.
        assertTrue(EditorFixture.errors.none { it.contains("Exception") }, "${EditorFixture.errors.take(2)}")
        // The new index must differ from the first and lie between 0 and 2, so the rebuilt list is
        // expected to offer three scenes.
        assertTrue(next != first && next in 0 until 3, "scene $first, then $next")
    }
}
