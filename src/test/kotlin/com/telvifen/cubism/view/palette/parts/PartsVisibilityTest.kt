/*
 * Tests that the visibility and lock commands change the model and that the parts palette shows
 * the new state. Each test starts from two blank meshes with the first one selected. Flags are
 * read both from the objects and from the palette's check box cells; one test goes through the
 * canvas context menu, and one locks deformers.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.click
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.newModel
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.deformer.selectedWarp
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.selectInPartsPalette
import com.telvifen.type.Guid
import com.telvifen.ui.treeTable.TreeTableModelBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import javax.swing.JMenu
import javax.swing.JMenuItem

/** Job 33: the parts commands change visibility and lock, and the parts palette shows the new state. */
class PartsVisibilityTest {

    /**
     * A getter, so each call reads the current view.
     */
    private val palette get() = appCtrl.mainFrameCtrl.paletteCtrl_parts.viewCtrl().getView()

    /** The check box of [column] on the row of [guid] in the parts palette. */
    private fun cell(guid: Guid, column: Int): Any? = onUi {
        // findRowIndex gives a negative index when no row matches; check turns that into a failure
        // naming the guid.
        val row = palette.findRowIndex(guid)
        check(row >= 0) { "no row for $guid" }
        // The cell value is compared with true or false by the callers.
        palette.treeTable.jTable.getValueAt(row, column)
    }

    /** A new model with two blank art meshes, the first selected in the palette. */
    private fun twoMeshesWithTheFirstSelected() = newModel().let { doc ->
        command("CMD_ADD_BLANK_ART_MESH")
        command("CMD_ADD_BLANK_ART_MESH")
        // The first two meshes in allArtMeshes order; the first is kept selected.
        val (kept, other) = doc.modelSource.allArtMeshes
        selectInPartsPalette(doc, kept)
        Triple(doc, kept, other)
    }

    @Test
    fun hidingAndLockingWhatIsNotSelectedShowsInThePalette() {
        val (doc, kept, other) = twoMeshesWithTheFirstSelected()

        command(ActionIds.hideNotSelectedParts())
        assertEquals(listOf(true, false), listOf(kept.isVisible, other.isVisible))
        // The root part, which holds the selection, stays visible.
        assertEquals(true, doc.modelSource.rootPart.isVisible)
        assertEquals(false, cell(other.guid, TreeTableModelBase.VISIBLE_COLUMN))
        assertEquals(true, cell(kept.guid, TreeTableModelBase.VISIBLE_COLUMN))

        command(ActionIds.lockNotSelectedParts())
        assertEquals(listOf(false, true), listOf(kept.isLocked, other.isLocked))
        // Locking shows as true in LOCK_COLUMN, while the selected mesh stays unlocked.
        assertEquals(true, cell(other.guid, TreeTableModelBase.LOCK_COLUMN))

        click("CMD_SHOW_ALL_PARTS")
        click("CMD_UNLOCK_ALL_PARTS")
        // The palette follows show all and unlock all as well.
        assertEquals(true, cell(other.guid, TreeTableModelBase.VISIBLE_COLUMN))
        assertEquals(false, cell(other.guid, TreeTableModelBase.LOCK_COLUMN))
    }

    @Test
    fun showAllInTheCanvasMenuShowsTheHiddenMeshes() {
        val (_, kept, other) = twoMeshesWithTheFirstSelected()
        command(ActionIds.hideNotSelectedParts())
        assertEquals(false, other.isVisible)

        val c = onUi { appCtrl.mainFrameCtrl.canvasCtrl.canvas().jComponent }
        // A right press at the canvas centre, with the popup trigger flag set, asks for the
        // context menu.
        onUi { c.dispatchEvent(MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON3_DOWN_MASK, c.width / 2, c.height / 2, 1, true, MouseEvent.BUTTON3)) }
        // The test polls until the menu appears.
        EditorFixture.await { EditorFixture.popupMenu() != null }
        onUi {
            // after the tools: show in (a submenu), isolate, show all
            val items = EditorFixture.popupMenu()!!.components.toList()
            (items[items.indexOfFirst { it is JMenu } + 2] as JMenuItem).doClick()
            // The menu is hidden if it is still showing.
            EditorFixture.popupMenu()?.isVisible = false
        }
        assertEquals(listOf(true, true), listOf(kept.isVisible, other.isVisible))
    }

    @Test
    fun restoringVisibilityBringsBackWhatWasShownBeforeTheLastHide() {
        val (_, kept, other) = twoMeshesWithTheFirstSelected()
        command(ActionIds.hideNotSelectedParts())
        assertEquals(false, other.isVisible)

        // A restore after a single hide brings both meshes back, and the palette shows it.
        click("CMD_RESTORE_PARTS_VISIBILITY")
        assertEquals(listOf(true, true), listOf(kept.isVisible, other.isVisible))
        assertEquals(true, cell(other.guid, TreeTableModelBase.VISIBLE_COLUMN))
    }

    @Test
    fun lockingAllDeformersClearsTheSelection() {
        val (doc, mesh) = newModelWithMesh()
        // After setup, the selection holds only the warp.
        val warp = selectedWarp(doc, mesh)
        assertEquals(listOf(warp), onUi { doc.selector.getSelectedObjects().toList() })

        click("CMD_LOCK_ALL_DEFORMERS")
        // Only deformers are locked; the mesh stays unlocked.
        assertTrue(warp.isLocked)
        assertEquals(false, mesh.isLocked)
        // The selection, which held only the warp, ends up empty.
        assertTrue(onUi { doc.selector.getSelectedObjects().isEmpty() })
    }
}
