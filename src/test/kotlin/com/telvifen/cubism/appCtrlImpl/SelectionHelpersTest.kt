/*
 * Checks the commands that move the selection to objects related to it: parent deformers, objects
 * under a deformer, clipping masks and clipped objects, and the owners of selected points. Most
 * tests build a shared Model, which adds two blank meshes, puts the first under a new rotation
 * deformer and makes it the clipping mask of the second. Each test sets a selection on the UI
 * thread, runs one command through the canvas menu or a click, then compares the selector's
 * selectedObjects, mostly as ordered lists. Undo after a command shows that the selection change
 * was recorded as its own step.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.chooseInCanvasMenu
import com.telvifen.cubism.EditorFixture.click
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.deformer.DeformerCommands
import com.telvifen.cubism.doc.model.deformer.RotationDeformerFactory
import com.telvifen.cubism.doc.model.id.CPartId
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CDeformerGuid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The commands that select objects related to the selection (the canvas menu and the Parts menu). */
class SelectionHelpersTest {

    /** A new model: mesh a under a rotation deformer, mesh b on the root and clipped by a. */
    private inner class Model {
        val doc = EditorFixture.newModel()
        val source = doc.modelSource
        val editMode = doc.currentEditMode as CModelingEditMode_Main
        val a: ACParameterControllableSource
        val b: ACParameterControllableSource
        val rotation: ACParameterControllableSource

        init {
            command("CMD_ADD_BLANK_ART_MESH")
            command("CMD_ADD_BLANK_ART_MESH")
            // a is the first and b the second entry of allArtMeshes, so both add commands above
            // must have run before this read.
            val meshes = source.allArtMeshes
            a = meshes[0]
            b = meshes[1]
            // The edits run inside onUi, which returns the block's last value, here the new
            // deformer.
            rotation = onUi {
                val model = source.currentInstance!!
                // createRotationDeformer returns a pair; only its first element, the deformer, is
                // used.
                val deformer = RotationDeformerFactory.createRotationDeformer(model, position = GVector2(100f, 50f)).first
                DeformerCommands.moveUnder(model, a, deformer.guid, null)
                // Putting a's guid in b's clip list makes a the clipping mask of b, which the
                // clipping test reads in both directions.
                meshes[1].clipGuidList.add(a.guid)
                // Refreshes the model instances after the deformer, the move and the clip were
                // changed on the source.
                source.updateModelInstances()
                deformer
            }
        }

        /**
         * Clearing first makes the selection exactly the given objects in the given order; with no
         * arguments the selection ends up empty.
         */
        fun select(vararg objects: ACParameterControllableSource) = onUi {
            editMode.selector.clearSelection()
            objects.forEach { editMode.selector.addSelected(it) }
        }

        /**
         * A getter, so each read returns the selector's current selection rather than a value
         * saved when the Model was built.
         */
        val selected get() = editMode.selector.selectedObjects
    }

    @Test
    fun parentDeformersAndTheObjectsUnderADeformerAreSelectedAsUndoableSteps() {
        val m = Model()
        m.select(m.a)
        chooseInCanvasMenu(ActionIds.selectParentDeformer())
        assertEquals(listOf(m.rotation), m.selected)
        command("CMD_UNDO")
        // Undo restores the previous selection, so choosing the parent deformer was recorded as an
        // undoable step.
        assertEquals(listOf(m.a), m.selected)

        // selecting each parent adds it; an object on the root has none
        m.select(m.a, m.b)
        chooseInCanvasMenu(ActionIds.selectParentDeformers())
        // The parent is appended after the objects already selected; b sits on the root and adds
        // nothing.
        assertEquals(listOf(m.a, m.b, m.rotation), m.selected)

        m.select(m.rotation)
        chooseInCanvasMenu(ActionIds.selectDrawablesAndDeformers())
        // Only a lies under the rotation deformer, and it replaces the deformer in the selection.
        assertEquals(listOf(m.a), m.selected)
        // with nothing selected: the objects on the root
        m.select()
        chooseInCanvasMenu(ActionIds.selectDrawablesAndDeformers())
        // Compared as a set, so the order of the root objects is not checked.
        assertEquals(setOf(m.rotation, m.b), m.selected.toSet())
    }

    @Test
    fun clippingMasksAndClippedObjectsSelectEachOther() {
        val m = Model()
        m.select(m.b)
        // This one is run by a click on the action instead of through the canvas menu.
        click(ActionIds.selectClippingMasks())
        // b's clip list holds a, so a is its mask and replaces b in the selection.
        assertEquals(listOf(m.a), m.selected)
        chooseInCanvasMenu(ActionIds.selectClippedObjects())
        assertEquals(listOf(m.b), m.selected)
    }

    @Test
    fun theOwnersOfTheSelectedPointsReplaceTheSelection() {
        val m = Model()
        onUi {
            m.editMode.selector.clearSelection()
            // Only the first point of b's instance is selected, with no objects selected.
            m.editMode.selector.addAllSelectedPoint(m.source.currentInstance!!.getObject(m.b.guid)!!.allPointRefEx.take(1))
        }
        chooseInCanvasMenu(ActionIds.selectParametersOfSelectedPoints())
        // The object owning the selected point, b, becomes the selection.
        assertEquals(listOf(m.b), m.selected)
    }

    @Test
    fun selectingAPartWithAMeshStillSelectsTheWarpDeformerAboveTheMesh() {
        // This test builds its own model: one mesh under a warp deformer on the root, plus a new
        // part "Face" under the root part.
        val doc = EditorFixture.newModel()
        val source = doc.modelSource
        val editMode = doc.currentEditMode as CModelingEditMode_Main
        command("CMD_ADD_BLANK_ART_MESH")
        val mesh = source.allArtMeshes.single()
        val (warp, part) = onUi {
            val model = source.currentInstance!!
            val warp = RotationDeformerFactory.createWarpDeformer(
                model, "Warp", null, 0, CDeformerGuid.rootGuid(), 1, 1, 1, 1, GRectF(100f, 100f, 200f, 200f)
            ).first
            // The instances are refreshed once after the warp is created, before the mesh is moved
            // under it, and again after the part is added.
            source.updateModelInstances()
            DeformerCommands.moveUnder(model, mesh, warp.guid, null)
            val part = CPartSource.create("Face", source, source.handler.createId(CPartId("PartFace")))
            source.handler.addPartUndo(part)
            source.rootPart.handler.addPartChild(part)
            source.updateModelInstances()
            editMode.selector.clearSelection()
            // The part is selected before the mesh; the undo check expects this same order back.
            editMode.selector.addSelected(part)
            editMode.selector.addSelected(mesh)
            warp to part
        }
        chooseInCanvasMenu(ActionIds.selectParentDeformer())
        // The part brings no deformer of its own, and the warp above the mesh becomes the whole
        // selection.
        assertEquals(listOf(warp), editMode.selector.selectedObjects)
        command("CMD_UNDO")
        assertEquals(listOf(part, mesh), editMode.selector.selectedObjects)
    }
}
