package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Arrow
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath_DeletePoint
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath_Pen
import com.telvifen.graphics3d.type.GVector2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Chooses the art path tool group with its button; on a model whose target version has no art
 * paths the editor asks to raise it, and the user agrees.
 */
internal fun chooseArtPathToolGroup() {
    // The dialogs already open are noted so that the waits below ignore them.
    val before = EditorFixture.openDialogs()
    // Pressed later, because the press opens a modal dialog.
    EditorFixture.pressLater(onUi { appCtrl.mainFrameCtrl.viewCtrl.toolGroupArtPath().jAbstractButton })
    // Two dialogs come up in turn, and each is answered with its first button.
    repeat(2) {
        val dialog = EditorFixture.awaitDialog { it !in before }
        EditorFixture.press(dialog, 0)
        // Waiting for the close keeps the next round from finding this same dialog.
        EditorFixture.await { !dialog.isShowing }
    }
    // The tool group changes only after the dialogs, so the change is awaited.
    EditorFixture.await { appCtrl.toolGroup == ToolGroup_ArtPath }
}

/** The pen and the other tools of the art path group draw and edit art paths on the canvas. */
class ArtPathDrawTest {

    /** The tool group is the editor's, not the document's: the tests after these begin with the arrow again. */
    @AfterEach
    fun backToTheArrow() = onUi { appCtrl.setToolGroup(ToolGroup_Arrow) }

    private fun choose(tool: AToolMode) = onUi { appCtrl.setToolMode(tool) }

    /**
     * The position of each curve point in the default keyform.
     */
    private fun CArtPathSource.points(): List<GVector2> = defaultKeyForm.positions.map { it.curvePointPosition.point }

    /**
     * Screen-to-canvas conversion is not exact, so a point within 1 pixel counts.
     */
    private fun assertNear(x: Float, y: Float, p: GVector2) =
        assertTrue(p.distance(GVector2(x, y)) < 1f, "($x, $y) expected, $p drawn")

    @Test
    fun thePenDrawsAnArtPathPointByPointUndoTakesItOutAndRedoBringsItBack() {
        val doc = CanvasPictures.openModel(400, 300)
        chooseArtPathToolGroup()
        // The dialogs raised the target version to this one.
        assertEquals(CETargetVersion.Version.CUBISM_LATEST_NO_SDK, doc.modelSource.targetVersion)
        choose(ToolGroup_ArtPath_Pen)

        // a press on nothing starts a path, and the drag that follows places its first point
        CanvasPictures.drag(100f to 100f, 110f to 105f, 120f to 110f)
        val path = doc.modelSource.allArtPaths.single()
        // The point is at the release place (120, 110), not at the press.
        assertNear(120f, 110f, path.points().single())
        // a click away from the selected end point adds the next point there
        CanvasPictures.drag(200f to 100f)
        assertEquals(2, path.points().size)
        // any, so the check does not depend on where in the path the new point sits.
        assertTrue(path.points().any { it.distance(GVector2(200f, 100f)) < 1f })

        // Each stroke is its own undo step.
        EditorFixture.command("CMD_UNDO")
        assertNear(120f, 110f, path.points().single())
        EditorFixture.command("CMD_UNDO")
        assertTrue(doc.modelSource.allArtPaths.isEmpty())

        // redo brings both strokes back, and undo takes the last one out again
        EditorFixture.command("CMD_REDO")
        EditorFixture.command("CMD_REDO")
        // Both redos still give one path, now with two points.
        assertEquals(2, doc.modelSource.allArtPaths.single().points().size)
        EditorFixture.command("CMD_UNDO")
        assertNear(120f, 110f, doc.modelSource.allArtPaths.single().points().single())
    }

    @Test
    fun theDeletePointToolTakesThePointUnderTheCursorOutOfTheSelectedPath() {
        val doc = CanvasPictures.openModel(400, 300)
        chooseArtPathToolGroup()
        choose(ToolGroup_ArtPath_Pen)
        CanvasPictures.drag(100f to 100f)
        CanvasPictures.drag(200f to 100f)
        CanvasPictures.drag(300f to 150f)
        val path = doc.modelSource.allArtPaths.single()
        assertEquals(3, path.points().size)

        choose(ToolGroup_ArtPath_DeletePoint)
        // A click on the middle point.
        CanvasPictures.drag(200f to 100f)
        assertEquals(2, path.points().size)
        // No point is left within 1 pixel of the one clicked.
        assertTrue(path.points().none { it.distance(GVector2(200f, 100f)) < 1f })

        EditorFixture.command("CMD_UNDO")
        assertEquals(3, path.points().size)
    }
}
