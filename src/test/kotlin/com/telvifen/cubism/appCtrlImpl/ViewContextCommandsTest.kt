/*
 * Checks that resize to fit content moves a warp deformer's grid onto the bounds of the mesh under
 * it and that one undo restores the grid. The setup builds a warp on the root, moves the model's
 * single blank mesh under it, selects the warp and keeps its only keyform. Grid positions are read
 * before and after the canvas-menu command.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.chooseInCanvasMenu
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.deformer.DeformerCommands
import com.telvifen.cubism.doc.model.deformer.RotationDeformerFactory
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CDeformerGuid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The commands of the modeling view's context menu on the selection. */
class ViewContextCommandsTest {

    @Test
    fun resizeToFitContentLaysTheWarpGridOverTheObjectsUnderItAsOneStep() {
        val doc = EditorFixture.newModel()
        val source = doc.modelSource
        val editMode = doc.currentEditMode as CModelingEditMode_Main
        command("CMD_ADD_BLANK_ART_MESH")
        val form = onUi {
            val model = source.currentInstance!!
            val warp = RotationDeformerFactory.createWarpDeformer(
                model, "Warp", null, 0, CDeformerGuid.rootGuid(), 1, 1, 1, 1, GRectF(100f, 100f, 200f, 200f)
            ).first
            // The instances are refreshed both after the warp is created and after the mesh is
            // moved under it.
            source.updateModelInstances()
            DeformerCommands.moveUnder(model, source.allArtMeshes.single(), warp.guid, null)
            source.updateModelInstances()
            editMode.selector.clearSelection()
            editMode.selector.addSelected(warp)
            // single() requires the new warp to have exactly one keyform; its form holds the grid
            // positions that the command rewrites.
            warp.keyforms.single() as CWarpDeformerForm
        }
        // toList copies the positions, so later changes to the form do not alter this snapshot.
        val before = form.positions.toList()

        chooseInCanvasMenu(ActionIds.resizeToFitContent())
        // the blank mesh spans (250, 500) - (750, 1500) on the canvas
        assertEquals(listOf(250f, 500f, 750f, 500f, 250f, 1500f, 750f, 1500f), form.positions.toList())
        command("CMD_UNDO")
        // A single undo restores every position.
        assertEquals(before, form.positions.toList())
    }
}
