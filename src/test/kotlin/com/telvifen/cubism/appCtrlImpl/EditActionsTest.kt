/*
 * Runs Edit commands on a new model holding two blank art meshes. The checks read the main
 * modeling mode's undo manager and the model's mesh, drawable, deformer and root part lists. Paste
 * must add one undo step per paste and wrap its copies in a deformer. Cut and delete must empty
 * the model, with undo restoring the root order. Select All must skip hidden meshes, and Escape
 * must clear the selection.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.click
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Edit > Undo, Redo, Cut, Copy, Paste, Delete, Select All and Escape in the modeling mode. */
class EditActionsTest {

    /** A new model with two blank art meshes. */
    private fun modelWithTwoMeshes(): CModelingDocument {
        val doc = EditorFixture.newModel()
        command("CMD_ADD_BLANK_ART_MESH")
        command("CMD_ADD_BLANK_ART_MESH")
        return doc
    }

    /**
     * The tests expect the document to stay in the main modeling mode; the cast fails in any other
     * mode.
     */
    private fun CModelingDocument.editMode() = currentEditMode as CModelingEditMode_Main

    @Test
    fun eachPasteAddsCopiesInOneStepThatUndoTakesBack() {
        val doc = modelWithTwoMeshes()
        val source = doc.modelSource
        val originals = source.allArtMeshes.toList()
        val history = doc.editMode().undoManager

        command("CMD_SELECT_ALL")
        command(ActionIds.copyCommandId())
        // The position of 2 comes from the two mesh additions made during setup.
        assertEquals(2, history.currentPos) // copying is no edit
        command(ActionIds.pasteCommandId())
        command(ActionIds.pasteCommandId())
        // Each paste copies both selected meshes, giving 2 + 2 + 2 = 6 meshes, in one undo step
        // per paste, so 2 + 2 = 4.
        assertEquals(6, source.allArtMeshes.size)
        assertEquals(4, history.currentPos)
        // the copied meshes' image stays the model's
        assertEquals(1, source.textureManager.allModelImages.size)

        command("CMD_UNDO")
        command("CMD_UNDO")
        assertEquals(originals, source.allArtMeshes)
        // The root part lists the meshes in the reverse of the order of allArtMeshes.
        assertEquals(originals.reversed(), source.rootPart.children)
        assertTrue(source.allDeformers.isEmpty())

        // the first paste wraps its two copies in a new deformer; redo brings both back
        command("CMD_REDO")
        assertEquals(4, source.allArtMeshes.size)
        val wrapper = source.allDeformers.single()
        // Removing the originals leaves exactly the two pasted copies, and both target the new
        // deformer.
        assertEquals(listOf(wrapper.guid, wrapper.guid), (source.allArtMeshes - originals.toSet()).map { it.targetDeformerGuid })
    }

    @Test
    fun cutAndDeleteTakeTheSelectionOutAndUndoPutsItBack() {
        val doc = modelWithTwoMeshes()
        val source = doc.modelSource
        val children = source.rootPart.children

        // Both commands run on the same model, and the undo after each one restores it for the
        // next.
        for (cmd in listOf("CMD_CUT", "CMD_DELETE")) {
            command("CMD_SELECT_ALL")
            command(cmd)
            assertTrue(source.allDrawables.isEmpty() && source.rootPart.children.isEmpty(), cmd)
            command("CMD_UNDO")
            assertEquals(children, source.rootPart.children, cmd)
            assertEquals(children.toSet(), source.allArtMeshes.toSet(), cmd)
        }

        // what was cut can be pasted
        command(ActionIds.pasteCommandId())
        // Cut put the two meshes on the clipboard, so pasting adds two to the two restored ones.
        assertEquals(4, source.allArtMeshes.size)
    }

    @Test
    fun selectAllTakesTheShownUnlockedObjectsAndEscapeClearsTheSelection() {
        val doc = modelWithTwoMeshes()
        // The destructuring relies on allArtMeshes holding two meshes in order; the first is the
        // one that gets hidden.
        val (hidden, shown) = doc.modelSource.allArtMeshes
        onUi { hidden.isVisible = false }
        val selector = doc.editMode().selector

        command("CMD_SELECT_ALL")
        assertEquals(listOf(shown), selector.selectedObjects)

        // Adding the hidden mesh directly puts it into the selection, so the deselect command has
        // something to drop.
        onUi { selector.addSelected(hidden) }
        click("CMD_DESELECT_INVISIBLE_AND_LOCKED")
        assertEquals(listOf(shown), selector.selectedObjects)

        command("CMD_ESCAPE")
        assertTrue(selector.selectedObjects.isEmpty())
    }
}
