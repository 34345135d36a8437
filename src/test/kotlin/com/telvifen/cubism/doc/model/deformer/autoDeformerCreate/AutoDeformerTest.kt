package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.type.CDeformerGuid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Point
import java.awt.Robot
import java.awt.event.InputEvent
import javax.swing.JDialog
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode

/**
 * Modeling > automatic deformers: the preview shows the classifier's guess, where the user drags the
 * art meshes under the deformers to make. Without the classifier's model file (data/AI is not
 * shipped) every art mesh counts as background and starts under the root.
 */
class AutoDeformerTest {

    /** The middle of the row of [tree] whose node passes [which], on the screen. */
    private fun row(tree: JTree, which: (TreeNodeData?) -> Boolean): Point = onUi {
        // first throws if no row matches, which fails the test; only visible rows are searched.
        val i = (0 until tree.rowCount).first { which(((tree.getPathForRow(it).lastPathComponent as DefaultMutableTreeNode).userObject as AutoDeformerNode).data) }
        val r = tree.getRowBounds(i)
        // Row bounds are in the tree's coordinates, while Robot needs screen ones, hence the
        // tree's screen location added.
        Point(tree.locationOnScreen.x + r.x + r.width / 2, tree.locationOnScreen.y + r.y + r.height / 2)
    }

    /** The left button pressed at [from], the pointer moved to [to] in steps and released there, as the mouse does. */
    private fun drag(from: Point, to: Point) = Robot().apply {
        // Each event is followed by a 30 ms pause, so the moves arrive as separate events.
        autoDelay = 30
        mouseMove(from.x, from.y)
        mousePress(InputEvent.BUTTON1_DOWN_MASK)
        // From (0, 0) to (100, 50) the pointer passes (10, 5), (20, 10) and so on to (100, 50);
        // integer division rounds the steps down.
        for (i in 1..10) mouseMove(from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10)
        mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
        // Waits until the queued events are handled before the test looks at the result.
        waitForIdle()
    }

    @Test
    fun theFaceWarpIsBuiltRoundTheArtMeshDraggedUnderItInThePreviewAsOneUndoableEdit() {
        val (doc, mesh) = newModelWithMesh()
        val source = doc.modelSource
        val points = mesh.getDefaultKeyForm().allPointRef.map { it.pos }

        // cancelled, nothing is made
        var preview: JDialog = EditorFixture.clickItemForDialog("CMD_AUTO_DEFORMER")
        // The second button cancels.
        onUi { EditorFixture.pushButtons(preview)[1].doClick() }
        EditorFixture.awaitClosed(preview)
        assertTrue(source.allDeformers.isEmpty())

        preview = EditorFixture.clickItemForDialog("CMD_AUTO_DEFORMER")
        val tree = EditorFixture.find<JTree>(preview).single()
        val meshRow = row(tree) { it is DeformerNodeData }
        // the guess: the art mesh under the root, after the deformers to make
        assertTrue(meshRow.y > row(tree) { (it as? DeformerTargetItem)?.target == DeformerTarget.FACE }.y)
        drag(meshRow, row(tree) { (it as? DeformerTargetItem)?.target == DeformerTarget.FACE })
        // The first button accepts the preview.
        onUi { EditorFixture.pushButtons(preview)[0].doClick() }
        EditorFixture.awaitClosed(preview)

        // a warp per face part, and position and angle warps for each brow; the art mesh under the face's, its shape kept
        assertEquals(AutoDeformerPart.values().size + 4, source.allDeformers.size)
        assertTrue(source.allDeformers.all { it is CWarpDeformerSource && it.parent == source.rootPart })
        // single also proves that exactly one deformer is the mesh's target.
        val face = source.allDeformers.single { it.guid == mesh.targetDeformerGuid } as CWarpDeformerSource
        assertEquals(CDeformerGuid.root(), face.targetDeformerGuid)
        onUi { source.updateModelInstances() }
        val shown = onUi { source.currentInstance!!.getObject(mesh.guid)!!.allPointRefEx.map { it.posOnCanvas() } }
        // The points pass through the new warp and back, so a 0.05 tolerance is allowed.
        for ((a, b) in points.zip(shown)) assertEquals(a.distance(b), 0f, 0.05f)

        // One undo removes everything, so the whole build is a single edit.
        EditorFixture.command("CMD_UNDO")
        assertTrue(source.allDeformers.isEmpty())
        assertEquals(listOf(mesh), source.rootPart.children)
        assertEquals(CDeformerGuid.root(), mesh.targetDeformerGuid)
    }
}
