package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ArtPathCutTool
import com.telvifen.graphics3d.type.GVector2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.event.MouseEvent

/** The art path tools on the canvas: the cut tool opens a closed path where it is clicked. */
class ArtPathEditTest {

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
        onUi { appCtrl.setToolMode(ArtPathCutTool) }
        // the pointer comes over the line, then clicks it
        onUi {
            val c = appCtrl.mainFrameCtrl.canvasCtrl.canvas().jComponent
            val p = CanvasPictures.onCanvas(at.x, at.y)
            c.dispatchEvent(MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, Math.round(p.x), Math.round(p.y), 0, false, MouseEvent.NOBUTTON))
        }
        CanvasPictures.drag(at.x to at.y)
        assertFalse(path.isClosed)
        // the new point where the line was cut starts the open path and its copy ends it
        assertEquals(points + 2, path.defaultKeyForm.positions.size)

        EditorFixture.command("CMD_UNDO")
        assertTrue(path.isClosed)
        assertEquals(points, path.defaultKeyForm.positions.size)
    }
}
