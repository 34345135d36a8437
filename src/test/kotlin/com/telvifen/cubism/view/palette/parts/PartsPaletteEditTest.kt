/*
 * Edits the part tree from the parts palette: new parts from its dialog, dragging rows, the two
 * remove commands and the parts editor. Each test checks parents and children in the model and the
 * names in the palette's tree table, and most of them undo. newPart takes in whatever is selected
 * unless takeSelection is false, which is how the tests build nested parts.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.click
import com.telvifen.cubism.EditorFixture.clickItemForDialog
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.newModel
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.press
import com.telvifen.cubism.EditorFixture.showPalette
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.selectInPartsPalette
import com.telvifen.ui.treeTable.TreeTableModelBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import javax.swing.JCheckBox
import javax.swing.JTable
import javax.swing.JTextField

/** Job 34: editing the parts of a model from the parts palette. */
class PartsPaletteEditTest {

    /**
     * A getter, so each use fetches the current view from the controller.
     */
    private val palette get() = appCtrl.mainFrameCtrl.paletteCtrl_parts.viewCtrl().getView()

    /** The names of the palette's rows, top to bottom. */
    private fun rowNames(): List<String> = onUi {
        // Each row's NAME_COLUMN value as text, row 0 first.
        val table = palette.treeTable.jTable
        (0 until table.rowCount).map { table.getValueAt(it, TreeTableModelBase.NAME_COLUMN).toString() }
    }

    @Test
    fun aNewPartTakesTheSelectionInAndUndoTakesItOut() {
        val doc = newModel()
        command("CMD_ADD_BLANK_ART_MESH")
        command("CMD_ADD_BLANK_ART_MESH")
        val meshes = doc.modelSource.allArtMeshes
        // Both meshes are selected so that the new part takes them in.
        selectInPartsPalette(doc, *meshes.toTypedArray())

        val dialog = clickItemForDialog(ActionIds.Parts.showGroupDialogId())
        onUi {
            // The first three text fields are name, ID and drawing order; fewer fields would throw
            // here.
            val (name, id, order) = find<JTextField>(dialog)
            name.text = "Face"
            id.text = "PartFace"
            order.text = "400"
        }
        // The button is pressed by its text.
        press(dialog, "OK")

        val part = onUi { doc.modelSource.allParts.single { it.id.idString == "PartFace" } }
        assertEquals(doc.modelSource.rootPart, part.parent)
        assertEquals(meshes.toSet(), part.children.toSet())
        // The order typed goes into the part's only keyform, which single requires there to be.
        assertEquals(400, (part.keyforms.single() as com.telvifen.cubism.doc.model.parts.CPartForm).drawOrder)
        // The new part is listed right after Root Part.
        assertEquals(listOf("Root Part", "Face"), rowNames().take(2))

        command("CMD_UNDO")
        assertNull(doc.modelSource.allParts.firstOrNull { it.id.idString == "PartFace" })
        // Undo returns every mesh to the root part.
        assertTrue(meshes.all { it.parent == doc.modelSource.rootPart })
        assertTrue("Face" !in rowNames())
    }

    /** A new part by the palette's dialog, with the ID [id]; with [takeSelection] the selection moves into it. */
    private fun newPart(doc: CModelingDocument, id: String, takeSelection: Boolean = true): CPartSource {
        val dialog = clickItemForDialog(ActionIds.Parts.showGroupDialogId())
        onUi {
            // Field 1 is the ID; the name is left as the dialog fills it.
            find<JTextField>(dialog)[1].text = id
            // single fails if the dialog shows any number of check boxes other than one.
            find<JCheckBox>(dialog).single().isSelected = takeSelection
        }
        press(dialog, "OK")
        return doc.modelSource.allParts.single { it.id.idString == id }
    }

    @Test
    fun draggingARowOntoAPartMovesItIntoThePart() {
        val (doc, mesh) = newModelWithMesh()
        // takeSelection is false, so the mesh stays in the root part, as the next line checks.
        val part = newPart(doc, "PartArm", takeSelection = false)
        assertEquals(doc.modelSource.rootPart, mesh.parent)

        // the rows are dragged in the palette as it shows (in the animation workspace it sits behind the project palette)
        showPalette(appCtrl.mainFrameCtrl.paletteCtrl_parts.paletteId)
        onUi {
            val table: JTable = palette.treeTable.jTable
            val from = table.getCellRect(palette.findRowIndex(mesh.guid), TreeTableModelBase.NAME_COLUMN, true)
            val to = table.getCellRect(palette.findRowIndex(part.guid), TreeTableModelBase.NAME_COLUMN, true)
            fun send(id: Int, x: Int, y: Int) = table.dispatchEvent(
                MouseEvent(table, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)
            )
            val x = from.x + from.width / 2
            // The first click selects the mesh row, so that the following press drags a selected
            // row.
            send(MouseEvent.MOUSE_PRESSED, x, from.y + from.height / 2)
            send(MouseEvent.MOUSE_RELEASED, x, from.y + from.height / 2)
            send(MouseEvent.MOUSE_PRESSED, x, from.y + from.height / 2)
            // A 6-pixel move first passes the small distance a drag needs before it starts, then
            // the drag moves on to the part's row.
            send(MouseEvent.MOUSE_DRAGGED, x, from.y + from.height / 2 + 6)
            send(MouseEvent.MOUSE_DRAGGED, x, to.y + to.height / 2)
            // The release on the centre of the part's row drops the mesh into that part.
            send(MouseEvent.MOUSE_RELEASED, x, to.y + to.height / 2)
        }
        assertEquals(part, mesh.parent)
        assertTrue(mesh !in doc.modelSource.rootPart.children)
        command("CMD_UNDO")
        assertEquals(doc.modelSource.rootPart, mesh.parent)
    }

    @Test
    fun removingASelectedPartLeavesItsObjectsInItsParent() {
        val (doc, mesh) = newModelWithMesh()
        // Left at its default, newPart takes in the selected mesh.
        val part = newPart(doc, "PartLeg")
        assertEquals(part, mesh.parent)

        selectInPartsPalette(doc, part)
        // This command removes only the part, and its mesh moves up to the root.
        click(ActionIds.Parts.removeSelectedPartsId())
        assertTrue(part !in doc.modelSource.allParts)
        assertEquals(doc.modelSource.rootPart, mesh.parent)
        assertEquals(listOf("Root Part", mesh.nameOrIdString), rowNames())

        command("CMD_UNDO")
        // Undo restores the part with its ID and puts the mesh back inside it.
        assertEquals(part, mesh.parent)
        assertTrue("PartLeg" in doc.modelSource.allParts.map { it.id.idString })
    }

    @Test
    fun removingAPartWithItsSubPartsMovesTheirObjectsToItsParent() {
        val (doc, mesh) = newModelWithMesh()
        val partB = newPart(doc, "PartB")
        selectInPartsPalette(doc, partB)
        // With B selected, the new part A takes B in, giving A, then B, then the mesh.
        val partA = newPart(doc, "PartA")
        assertEquals(partA, partB.parent)
        assertEquals(partB, mesh.parent)

        selectInPartsPalette(doc, partA)
        // Removing A this way also removes B, and the mesh moves up to the root.
        click(ActionIds.Parts.removeSelectedPartsAllId())
        assertEquals(doc.modelSource.rootPart, mesh.parent)
        assertTrue(mesh in doc.modelSource.rootPart.children)
        // Only the root part is left.
        assertEquals(listOf(doc.modelSource.rootPart), doc.modelSource.allParts)
        assertEquals(listOf("Root Part", mesh.nameOrIdString), rowNames())
    }

    @Test
    fun thePartsEditorReplacesNamesAndIds() {
        val doc = newModel()
        val part = newPart(doc, "PartHead")

        val editor = clickItemForDialog(ActionIds.Parts.openPartsEditorId())
        onUi {
            val table = find<JTable>(editor).single()
            // Column 2 holds the ID, so single finds the one row of PartHead.
            val row = (0 until table.rowCount).single { table.getValueAt(it, 2) == "PartHead" }
            table.setValueAt("Head", row, 1)
            table.setValueAt("PartHead2", row, 2)
        }
        press(editor, "OK")
        assertEquals("PartHead2", part.id.idString)
        // Column 1 changes localName, and the row shows the new name.
        assertEquals("Head", part.localName)
        assertTrue("Head" in rowNames())
    }
}
