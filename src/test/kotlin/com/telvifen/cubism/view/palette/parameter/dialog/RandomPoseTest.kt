/*
 * Drives the random pose from the canvas toolbar and from its settings dialog, then reads the
 * model's parameter values and the document's random pose setting to see the effect. Each test
 * starts a new model through EditorFixture and adds angle parameters to it. Swing work goes
 * through onUi, and waits on the UI go through EditorFixture.await or awaitDialog. Tests that open
 * the dialog dispose it at the end.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.addAngleParameters
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.pose.PoseUpdater
import com.telvifen.ui.window.CWindowBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import javax.swing.JCheckBox

/**
 * The random pose of the canvas toolbar: its play button moves the parameters on the canvas, and a
 * parameter unchecked in its settings (from the toolbar's random pose menu) stays still.
 */
class RandomPoseTest {

    @Test
    fun thePlayButtonMovesTheParameters() {
        val doc = EditorFixture.newModel()
        val (angleX) = addAngleParameters(doc, "ParamAngleX")
        // The parameter's value object is fetched once, so the await below can keep reading its
        // changing value.
        val value = onUi { doc.modelSource.currentInstance!!.parameterSet[angleX.guid]!! }
        CanvasPictures.clickToolbarButton("btnStartMotion")
        // The second click sits in finally, so it is sent whether the wait succeeds or throws.
        try {
            EditorFixture.await { value.value != 0f }
        } finally {
            CanvasPictures.clickToolbarButton("btnStartMotion")
        }
    }

    @Test
    fun anUncheckedParameterIsLeftOutOfTheRandomPoses() {
        val doc = EditorFixture.newModel()
        val (angleX, angleY) = addAngleParameters(doc, "ParamAngleX", "ParamAngleY")
        val pack = EditorFixture.appCtrl.completePack
        // The main frame is cast to CWindowBase to serve as the dialog's owner.
        onUi { RandomPoseDialog.show(pack, pack.getMainFrameCtrl().getMainFrame() as CWindowBase, true) }
        val dialog = EditorFixture.awaitDialog()
        // a check box per parameter, in the palette's order
        onUi {
            // Index 1 is the second parameter added, ParamAngleY, so ParamAngleX stays checked.
            val box = find<JCheckBox>(dialog)[1]
            // Press, release and click with button 1 down at (5, 5), the full sequence of a user's
            // click on the box.
            for (id in listOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
                box.dispatchEvent(MouseEvent(box, id, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1))
            }
        }
        // The uncheck is expected to have written to the document's current setting, which must
        // exist at this point.
        val setting = doc.modelSource.randomPoseSetting.current!!
        assertTrue(setting.isEnabled(angleX.id))
        assertFalse(setting.isEnabled(angleY.id))

        val model = doc.modelSource.currentInstance!!
        // One random pose update is run directly rather than waiting on the play button;
        // ParamAngleY must keep its starting 0.
        onUi { PoseUpdater.updateRandomPoses(model, model.parameterSet, pack.currentViewContext!!, null) }
        assertEquals(0f, model.parameterSet[angleY.guid]!!.value)
        onUi { dialog.dispose() }
    }

    @Test
    fun theSettingsShownAgainForAnotherModelWithTheSameParametersEditThatModel() {
        val pack = EditorFixture.appCtrl.completePack
        fun showSettings() = onUi { RandomPoseDialog.show(pack, pack.getMainFrameCtrl().getMainFrame() as CWindowBase, true) }
        addAngleParameters(EditorFixture.newModel(), "ParamBodyAngleX")
        // The first model's dialog is shown and left open while a second model with the same
        // parameter id is made.
        showSettings()
        val doc = EditorFixture.newModel()
        val (angle) = addAngleParameters(doc, "ParamBodyAngleX")
        showSettings()
        val dialog = EditorFixture.awaitDialog()
        onUi {
            // The second model has one parameter, so its box is at index 0.
            val box = find<JCheckBox>(dialog)[0]
            for (id in listOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
                box.dispatchEvent(MouseEvent(box, id, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1))
            }
        }
        // The second document's setting is the one the uncheck has to reach.
        assertFalse(doc.modelSource.randomPoseSetting.current!!.isEnabled(angle.id))
        onUi { dialog.dispose() }
    }
}
