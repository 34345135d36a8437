/*
 * Toggles the vertex index, vertex id and user-operation display settings through their menu
 * commands and reads what the views would draw. ViewOverlays.vertexLabels gives each label's text
 * with its canvas position, and the hints in each view's scene graph give the user-operation text.
 * The mesh test shows labels with the index only, then with index and id, then with the id only.
 * Its finally block turns off whichever AppSetting flag is still on, so the view ends with no
 * labels.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.MeshDocs
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.setting.AppSetting
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.InputEvent
import java.awt.event.MouseEvent

/** Display > vertex index, vertex id and user operations: settings that the drawing of the views reads. */
class DisplayItemsTest {

    @Test
    fun theVerticesOfTheSelectedMeshAreLabelledWithTheirIndexAndTheirId() {
        val (_, mesh) = MeshDocs.withMesh()
        val view = onUi { appCtrl.completePack.currentViewContext as CEViewContext_ModelingView }
        // The vertex ids are read before any toggle, in point order, to build the expected labels.
        val ids = onUi { mesh.editableMesh!!.points.map { it.pointUid } }
        try {
            EditorFixture.click("CMD_TOGGLE_DRAW_VERTEX_INDEX")
            assertTrue(onUi { appCtrl.mainFrameCtrl.viewCtrl.drawArtMeshVertexIndex.isSelected })
            // With only the index on, the labels read "0", "1" and so on, one for each vertex.
            assertEquals(ids.indices.map { "$it" }, onUi { ViewOverlays.vertexLabels(view).map { it.first } })

            EditorFixture.click("CMD_TOGGLE_DRAW_VERTEX_ID")
            // With both on, each label joins the index and the id, as in "0 : " followed by the
            // id.
            assertEquals(ids.mapIndexed { i, id -> "$i : $id" }, onUi { ViewOverlays.vertexLabels(view).map { it.first } })
            // each label is at its vertex on the canvas
            val points = onUi { view.model.allDrawables.filterIsInstance<CArtMesh>().single().getAllPointRefEx().map { it.getPosOnCanvas() } }
            // The label positions match the mesh's vertices on the canvas, in the same order.
            assertEquals(points, onUi { ViewOverlays.vertexLabels(view).map { it.second } })

            EditorFixture.click("CMD_TOGGLE_DRAW_VERTEX_INDEX")
            // With the index turned off and the id still on, each label is the id alone.
            assertEquals(ids.map { "$it" }, onUi { ViewOverlays.vertexLabels(view).map { it.first } })
        } finally {
            // The finally block reads the settings instead of assuming them, so a failure at any
            // step still leaves both turned off.
            if (AppSetting.ArtMesh.drawVertexIndex) EditorFixture.command("CMD_TOGGLE_DRAW_VERTEX_INDEX")
            if (AppSetting.ArtMesh.drawVertexId) EditorFixture.command("CMD_TOGGLE_DRAW_VERTEX_ID")
        }
        assertFalse(onUi { appCtrl.mainFrameCtrl.viewCtrl.drawArtMeshVertexId.isSelected })
        // With both settings off, the view has no vertex labels.
        assertTrue(onUi { ViewOverlays.vertexLabels(view).isEmpty() })
    }

    @Test
    fun aClickOnTheViewIsShownWhileUserOperationsAreOn() {
        EditorFixture.newModel()
        fun operationHints() = onUi {
            // Hints are gathered from every view context, keeping the enabled ones with the
            // user-operation key.
            appCtrl.completePack.allViewContext.flatMap { it.sceneGraph.objectsOnComponent.children }
                .filterIsInstance<HintEntity>().filter { it.hintKey == ViewOverlays.USER_OPERATION_HINT && it.enabled }.map { it.text }
        }
        EditorFixture.click("CMD_TOGGLE_SHOW_USER_OPERATION")
        try {
            assertTrue(AppSetting.canvas.isShowUserOperation)
            clickLeftButton()
            // One press and release of the left button gives exactly one hint, "Left button".
            assertEquals(listOf("Left button"), operationHints())
        } finally {
            // The toggle runs again in finally, so the setting is off even when an assertion
            // fails.
            EditorFixture.click("CMD_TOGGLE_SHOW_USER_OPERATION")
        }
        assertFalse(AppSetting.canvas.isShowUserOperation)
    }

    /** A click of the left button in the middle of the current view (of an empty model). */
    private fun clickLeftButton() = onUi {
        // The click lands at the middle of the camera's viewport rectangle on the canvas
        // component.
        val r = appCtrl.completePack.currentViewContext!!.cameraManager.viewportRectOnComponent
        val c = appCtrl.mainFrameCtrl.canvasCtrl.canvas().jComponent
        // The press carries BUTTON1_DOWN_MASK and the release carries no mask, since no button is
        // held after the release.
        val events = listOf(MouseEvent.MOUSE_PRESSED to InputEvent.BUTTON1_DOWN_MASK, MouseEvent.MOUSE_RELEASED to 0)
        for ((id, mask) in events) {
            c.dispatchEvent(MouseEvent(c, id, System.currentTimeMillis(), mask, r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1))
        }
    }
}
