/*
 * Two tests. One runs the make-art-path-from-mesh command on a one-mesh document and checks that
 * the new path's points lie on the mesh's bounding box, and that undo removes it. The other opens
 * the art path group's menu and checks that each group starts with a disabled caption before its
 * first command. The second test switches back to the arrow tool at its end, so later tests do not
 * start in the art path group.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.MeshDocs
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Art paths made along the outline of the selected art mesh, as one undo step. */
class ArtPathFromArtMeshTest {

    @Test
    fun anArtPathFollowsTheOutlineOfTheSelectedMesh() {
        val (doc, mesh) = MeshDocs.withMesh()
        // positions is a flat x, y, x, y list: even indices hold x and odd indices hold y, so each
        // filter gives one axis.
        val xs = mesh.positions.filterIndexed { i, _ -> i % 2 == 0 }
        val ys = mesh.positions.filterIndexed { i, _ -> i % 2 == 1 }

        EditorFixture.click("CMD_CREATE_ART_PATH_INDIVISUALLY")
        val path = doc.modelSource.allArtPaths.single()
        val points = (path.keyforms.first() as CArtPathForm).positions.map { it.curvePointPosition.point.let { p -> p.x to p.y } }
        assertTrue(points.size >= 4, "points: $points")
        // the points lie on the mesh's rectangle
        for ((x, y) in points) {
            // A 1-unit margin on each side of the box allows for rounding. For example, xs from 0
            // to 100 accept any x from -1 to 101.
            assertTrue(x in xs.min() - 1f..xs.max() + 1f && y in ys.min() - 1f..ys.max() + 1f, "$x, $y")
        }

        EditorFixture.command("CMD_UNDO")
        assertEquals(0, doc.modelSource.allArtPaths.size)
    }

    @Test
    fun theArtPathMenuHeadsEachGroupWithADisabledCaption() {
        MeshDocs.withMesh()
        chooseArtPathToolGroup()
        val items = EditorFixture.onUi { (EditorFixture.menuItem("CMD_FIT_ART_MESH_CONTOUR").parent as JPopupMenu).subElements.toList() }
        // Each item is named by its action command, with its text as the fallback.
        val ids = items.map { (it as JMenuItem).let { i -> i.actionCommand ?: i.text } }
        for ((caption, first) in listOf("auto_generate" to "CMD_CREATE_ART_PATH_INDIVISUALLY", "pick_info" to "CMD_ART_PATH_LINE_INFO_PICK", "bind" to "CMD_CONTROLLER_BY_ART_PATH")) {
            // The caption is the item just before the first command of its group. If the command
            // is missing, indexOf gives -1, items[-2] is out of range, and the test fails.
            val at = ids.indexOf(first)
            assertEquals("menuItem_for_separate_$caption", (items[at - 1] as JMenuItem).text)
            assertFalse((items[at - 1] as JMenuItem).isEnabled)
            assertTrue((items[at] as JMenuItem).isEnabled)
        }
        EditorFixture.command("CMD_TOOL_ARROW")
    }
}
