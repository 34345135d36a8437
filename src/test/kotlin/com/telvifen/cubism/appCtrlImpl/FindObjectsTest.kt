/*
 * Drives the find-object prompt and the Search and Replace dialog against a fresh model of named
 * blank art meshes, then reads back the main edit mode's selection and the meshes' names.
 * selected() casts the current edit mode, so it only works while the main modeling mode is active.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JCheckBox
import javax.swing.JTextField

/** Finding objects by name or id, and Search and Replace on their names. */
class FindObjectsTest {

    /** A new model with three blank art meshes named [names]. */
    private fun modelWithMeshes(vararg names: String): Pair<CModelingDocument, List<CArtMeshSource>> {
        val doc = EditorFixture.newModel()
        repeat(names.size) { command("CMD_ADD_BLANK_ART_MESH") }
        val meshes = doc.modelSource.allArtMeshes.toList()
        // zip stops at the shorter list, so each name goes to the mesh at the same place in
        // allArtMeshes, which is the order the assertions compare against.
        onUi { meshes.zip(names).forEach { (mesh, name) -> mesh.localName = name } }
        return doc to meshes
    }

    private fun CModelingDocument.selected() = (currentEditMode as CModelingEditMode_Main).selector.selectedObjects

    @Test
    fun searchSelectsTheObjectsWhoseNameOrIdHoldsTheText() {
        val (doc, meshes) = modelWithMeshes("Eye L", "eye R", "Mouth")

        val prompt = EditorFixture.clickItemForDialog(ActionIds.Debug.searchObject())
        onUi {
            // The query is upper case while the names are "Eye L" and "eye R", so expecting the
            // first two meshes shows the match ignores case, and "Mouth" stays out.
            EditorFixture.find<JTextField>(prompt).single().text = "EYE"
            EditorFixture.pressOk(prompt)
        }
        onUi { }
        assertEquals(meshes.take(2), doc.selected())
    }

    @Test
    fun searchAndReplaceRenamesTheObjectsFoundAsOneStepAndSelectsThem() {
        val (doc, meshes) = modelWithMeshes("Eye L", "Eye R", "Mouth")

        command("CMD_SEARCH_AND_REPLACE")
        val dialog = EditorFixture.awaitDialog()
        onUi {
            val (search, replace) = EditorFixture.find<JTextField>(dialog)
            search.text = "Eye"
            replace.text = "Brow"
            EditorFixture.find<JCheckBox>(dialog).single().doClick()
        }
        assertEquals(meshes.take(2), doc.selected())

        EditorFixture.press(dialog, "Replace All")
        assertEquals(listOf("Brow L", "Brow R", "Mouth"), meshes.map { it.localName })

        onUi { dialog.dispose() }
        // The dialog is disposed first. A single undo then restores both names, which shows
        // Replace All was recorded as one step.
        command("CMD_UNDO")
        assertEquals(listOf("Eye L", "Eye R", "Mouth"), meshes.map { it.localName })
    }
}
