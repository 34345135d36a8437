/*
 * Checks that the viewer's physics settings window edits the document's model. A setting added
 * there shows in the model's settings set, the viewer's own Undo and Redo take it back and forth,
 * and closing the viewer leaves a step in the editor's history only when something changed. A
 * third test builds a model in which ParamAngleX drives ParamHair through a physics setting. It
 * checks that the viewer's preview swings the hair while the editor's model keeps it at 0. The
 * companion's helpers are also used by the other viewer tests.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController.CPhysicsSourceType
import com.telvifen.cubism.doc.gameData.physics.CPhysicsInput
import com.telvifen.cubism.doc.gameData.physics.CPhysicsOutput
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSource
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.id.CPhysicsSettingId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.text.JTextComponent

/** Modeling > Viewer: the physics settings window with its live preview (job 78). */
class PhysicsSettingsWindowTest {

    @Test
    fun aSettingMadeInTheViewerIsKeptInTheModelAndItsUndoTakesItBack() {
        val doc = EditorFixture.newModel()
        // The same set object is read again after undo, redo and close.
        val settings = doc.modelSource.physicsSettingsSourceSet
        val viewer = ViewerWindow.open()

        addSetting(viewer, "Hair")
        assertEquals(listOf("Hair"), settings.sources.map { it.name })

        // Edit > Undo and Redo of the viewer
        onUi { viewer.menuItem(0, 0).doClick() }
        // Undo removes the setting from the model's own set, not only from the viewer's display.
        assertTrue(settings.sources.isEmpty())
        onUi { viewer.menuItem(0, 1).doClick() }
        assertEquals(listOf("Hair"), settings.sources.map { it.name })

        viewer.close()
        // Closing the viewer keeps the setting in the model.
        assertEquals(listOf("Hair"), settings.sources.map { it.name })
        // the document changed, so the step the viewer opened with stays in the editor's history
        assertTrue(doc.undoManager.canUndo())
    }

    @Test
    fun viewingWithoutAChangeLeavesNoStepInTheEditorsHistory() {
        val doc = EditorFixture.newModel()
        // A fresh document starts with nothing to undo, so any step found after closing could only
        // come from the viewer.
        assertFalse(doc.undoManager.canUndo())
        ViewerWindow.open().close()
        assertFalse(doc.undoManager.canUndo())
    }

    @Test
    fun thePreviewSwingsTheOutputWhileTheEditorsModelStaysAtRest() {
        val doc = EditorFixture.newModel()
        withSwingingHair(doc)
        val viewer = ViewerWindow.open()
        // This is the parameter set of the viewer's own model; the editor's model is read
        // separately at the end.
        val shown = onUi { viewer.ui.viewerData.modelContext().model().parameterSet }

        // Turning the head to its maximum of 30 gives the physics setting the input it feeds from.
        onUi { shown["ParamAngleX"]!!.value = 30f }
        val end = System.currentTimeMillis() + 5_000
        // Polls every 50 ms for up to 5 seconds until the hair leaves 0. The swing develops over
        // time, so a single read right after setting the angle could still see 0.
        while (onUi { shown["ParamHair"]!!.value } == 0f && System.currentTimeMillis() < end) Thread.sleep(50)
        val swung = onUi { shown["ParamHair"]!!.value }
        viewer.close()

        // The hair must have moved and must have stayed within its range of -1 to 1.
        assertTrue(swung != 0f && swung in -1f..1f, "hair at $swung")
        val edited = onUi { (EditorFixture.appCtrl.currentViewContext as CEViewContext_ModelingView).model.parameterSet }
        // The editor's model never saw the angle change, so its hair is still at rest.
        assertEquals(0f, edited["ParamHair"]!!.value)
    }

    companion object {
        /** Adds a physics setting named [name] with the viewer's first "..." button, as a user does. */
        fun addSetting(viewer: ViewerWindow, name: String) {
            val dialog = EditorFixture.clickForDialog(EditorFixture.button(viewer.dialog, "..."))
            // The name goes into the dialog's first text component.
            EditorFixture.type(onUi { EditorFixture.find<JTextComponent>(dialog).first() }, name)
            EditorFixture.press(dialog, "OK")
        }

        /** A model whose hair (ParamHair) swings with the head turning (ParamAngleX), as read from a file. */
        fun withSwingingHair(doc: CModelingDocument) = onUi {
            val source = doc.modelSource
            val angle = CParameterSource(source.handler.createId(CParameterId("ParamAngleX")), "Angle X", -30f, 30f, 0f)
            val hair = CParameterSource(source.handler.createId(CParameterId("ParamHair")), "Hair", -1f, 1f, 0f)
            // Positions 0 and 1 put the angle first and the hair second in the root group.
            source.handler.addParameter(source.rootParameterGroup, angle, 0)
            source.handler.addParameter(source.rootParameterGroup, hair, 1)
            source.updateParamInstanceKeepValue()
            source.physicsSettingsSourceSet.add(CPhysicsSettingsSource(CPhysicsSettingId("PhysicsSetting1")).apply {
                setupPhysicsSettings()
                // The input reads the angle's guid as an X source at weight 100, and the output
                // writes the hair's guid with type SRC_TO_G_ANGLE at weight 100.
                inputs += CPhysicsInput().apply { this.source = angle.guid; type = CPhysicsSourceType.SRC_TO_X; weight = 100f }
                outputs += CPhysicsOutput().apply { destination = hair.guid; type = CPhysicsSourceType.SRC_TO_G_ANGLE; weight = 100f }
            })
        }
    }
}
