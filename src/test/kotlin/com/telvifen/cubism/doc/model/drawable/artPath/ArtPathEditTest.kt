package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Arrow
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ArtPathCutTool
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath_DeletePoint
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath_Pen
import com.telvifen.graphics3d.type.GVector2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.event.MouseEvent

/** The cut tool of the art path group on the canvas: it opens a closed path, or splits an open one, where it is clicked. */
class ArtPathEditTest {

    /** The tool group is the editor's, not the document's: the tests after these begin with the arrow again. */
    @AfterEach
    fun backToTheArrow() = onUi { appCtrl.setToolGroup(ToolGroup_Arrow) }

    /** Draws a path through three points with the pen; a click on the first point closes it. */
    private fun drawClosedThreePointPath(doc: CModelingDocument): CArtPathSource {
        chooseArtPathToolGroup()
        onUi { appCtrl.setToolMode(ToolGroup_ArtPath_Pen) }
        CanvasPictures.drag(100f to 100f)
        CanvasPictures.drag(200f to 100f)
        CanvasPictures.drag(300f to 150f)
        CanvasPictures.drag(100f to 100f)
        return doc.modelSource.allArtPaths.single().also { assertTrue(it.isClosed) }
    }

    /** The pointer comes over the line at [x], [y], then the cut tool clicks it there. */
    private fun cutAt(x: Float, y: Float) {
        onUi { appCtrl.setToolMode(ArtPathCutTool) }
        onUi {
            val c = appCtrl.mainFrameCtrl.canvasCtrl.canvas().jComponent
            val p = CanvasPictures.onCanvas(x, y)
            c.dispatchEvent(MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, Math.round(p.x), Math.round(p.y), 0, false, MouseEvent.NOBUTTON))
        }
        CanvasPictures.drag(x to y)
    }

    @Test
    fun aClickOfTheCutToolOnAClosedPathOpensItThereAndUndoClosesItAgain() {
        val doc = CanvasPictures.openModel(400, 300, Layer("eye", 100, 50, 100, 100, Color.BLUE))
        onUi { doc.editMode_modeling.selector.addSelected(doc.modelSource.allArtMeshes.single().id) }
        EditorFixture.command("CMD_CREATE_ART_PATH_INDIVISUALLY")
        val path = doc.modelSource.allArtPaths.single()
        assertTrue(path.isClosed)
        val points = path.defaultKeyForm.positions.size
        // a point on the drawn line of the first segment: between the two edges of its stroke
        val line = onUi { (doc.modelSource.currentInstance!!.getObject(path.guid) as CArtPath).meshContainer.mesh!!.positions }
        val at = GVector2((line[20] + line[22]) / 2, (line[21] + line[23]) / 2)

        chooseArtPathToolGroup()
        cutAt(at.x, at.y)
        assertFalse(path.isClosed)
        // the new point where the line was cut starts the open path and its copy ends it
        assertEquals(points + 2, path.defaultKeyForm.positions.size)

        EditorFixture.command("CMD_UNDO")
        assertTrue(path.isClosed)
        assertEquals(points, path.defaultKeyForm.positions.size)
    }

    @Test
    fun cuttingAClosedPathAtItsFirstPointKeepsTheClosingSegmentUpToACopyOfThatPoint() {
        val doc = CanvasPictures.openModel(400, 300)
        val path = drawClosedThreePointPath(doc)

        // the pen's last point is the path's first
        cutAt(300f, 150f)
        assertFalse(path.isClosed)
        val points = path.defaultKeyForm.positions.map { it.curvePointPosition.point }
        assertEquals(4, points.size)
        assertEquals(points.first(), points.last())
    }

    @Test
    fun theCutToolSplitsAnOpenPathNearTheEndOfItsLastSegmentButNotAtAnEndPoint() {
        val doc = CanvasPictures.openModel(400, 300)
        chooseArtPathToolGroup()
        onUi { appCtrl.setToolMode(ToolGroup_ArtPath_Pen) }
        CanvasPictures.drag(20f to 150f)
        CanvasPictures.drag(380f to 150f)
        val path = doc.modelSource.allArtPaths.single()
        assertEquals(2, path.defaultKeyForm.positions.size)

        // on an end point there is nothing to cut
        cutAt(380f, 150f)
        assertEquals(listOf(path), doc.modelSource.allArtPaths.toList())
        // in the last of the eleven steps the line is drawn in, off its end point
        cutAt(40f, 150f)
        assertEquals(2, doc.modelSource.allArtPaths.size)
        EditorFixture.command("CMD_UNDO")
        assertEquals(listOf(path), doc.modelSource.allArtPaths.toList())
        assertEquals(2, path.defaultKeyForm.positions.size)
    }

    @Test
    fun deletingAPointOfAClosedThreePointPathLeavesATwoPointPathWithoutAnError() {
        val doc = CanvasPictures.openModel(400, 300)
        val path = drawClosedThreePointPath(doc)
        assertEquals(3, path.defaultKeyForm.positions.size)

        onUi { appCtrl.setToolMode(ToolGroup_ArtPath_DeletePoint) }
        EditorFixture.clearErrors()
        CanvasPictures.drag(200f to 100f)
        onUi { }
        assertEquals(2, path.defaultKeyForm.positions.size)
        // the path mesh, rebuilt when the view draws, raises no exception
        assertEquals(null, EditorFixture.errors.firstOrNull { it.contains("Exception") })
    }
}
