package com.telvifen.cubism.doc.animation.formAnimation

import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.answer
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.insidePanel.track.TrackRowPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.AbstractButton
import javax.swing.JButton
import javax.swing.SwingUtilities

/** The form animation button of a model track: the scene becomes one for a movie and the model opens in a form animation view. */
class FormAnimationTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun theFormAnimationViewOpensForTheTrack() {
        val (doc, track) = AnimationTestSupport.sceneWithModel(dir, timeline = true)
        // Buttons are looked for only among those showing, so the wait is until the row is on
        // screen.
        EditorFixture.await { TimelineState.palette.findRowPanel(track)?.jComponent?.isShowing == true }

        // the header of the row: visible, editable, solo, open, form animation
        val button = onUi { EditorFixture.find<AbstractButton>((TimelineState.palette.findRowPanel(track) as TrackRowPanel).jComponent).filter { it.isShowing }[4] }
        // The click is queued, since the modal dialogs it opens would block the UI call.
        onUi { SwingUtilities.invokeLater(button::doClick) }
        // the hints (those not shown before), then yes to the question whether the scene may become one for a movie
        while (onUi { EditorFixture.appCtrl.currentViewContext !is CEViewContext_FormAnimationView }) {
            // a hint has one button, the question its yes first
            answer { dialog -> EditorFixture.find<JButton>(dialog.rootPane).first().doClick() }
        }
        val view = onUi { EditorFixture.appCtrl.currentViewContext as CEViewContext_FormAnimationView }
        assertTrue(view.track === track)
        assertEquals(CETargetVersion.Animation.FOR_MOVIE, doc.sceneSource.targetVersion)
        assertTrue(view.model.formAnimationHandler.isActive())
        assertTrue(view.sceneInstance.source === doc.sceneSource)
    }
}
