/*
 * Checks that the inspector's selection follows the current document. Selecting all in one model
 * and then creating another empties it. On a two-layer picture model, canvas clicks and their undo
 * and redo show the same selection in the inspector and in the parts palette.
 */
package com.telvifen.cubism.view.palette.inspector

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Color

/** The inspector shows the objects selected in the model of the current view. */
class InspectorSelectionTest {

    @Test
    fun anotherModelMadeCurrentTakesItsOwnSelectionToTheInspector() {
        val (_, mesh) = newModelWithMesh()
        EditorFixture.command("CMD_SELECT_ALL")
        // The same selection object is held across the model switch, so one object is checked both
        // before and after.
        val inspector = onUi { appCtrl.completePack.selectionForInspector }
        assertEquals(listOf<Any>(mesh), onUi { inspector.selectedObjects.toList() })

        EditorFixture.newModel()
        onUi { inspector.refresh() } // as a changed setting refreshes it
        // Once the new model is current, the inspector shows its empty selection.
        assertEquals(emptyList<Any>(), onUi { inspector.selectedObjects.toList() })
    }

    @Test
    fun canvasClicksAndTheirUndoAndRedoShowWhatIsSelectedInTheInspectorAndThePartsPalette() {
        // The layers sit side by side: a spans x 50 to 150 and b spans x 250 to 350, both at y 50
        // to 150.
        val doc = CanvasPictures.openModel(400, 300, Layer("a", 50, 50, 100, 100, Color.BLUE), Layer("b", 250, 50, 100, 100, Color.RED))
        val (a, b) = onUi { listOf("a", "b").map { n -> doc.modelSource.allArtMeshes.single { it.localName == n } } }
        val inspector = onUi { appCtrl.completePack.selectionForInspector }
        // The arrow tool is chosen so that canvas clicks select objects.
        onUi { appCtrl.mainFrameCtrl.viewCtrl.toolGroupArrow().doClick() }
        // Draws a frame first, so the canvas has painted before the clicks.
        CanvasPictures.canvasPixels()
        // x 100 hits a, x 300 hits b, and x 200 falls between them and clears the selection.
        for ((x, shown) in listOf(100f to listOf<Any>(a), 300f to listOf<Any>(b), 200f to emptyList())) {
            CanvasPictures.drag(x to 100f)
            assertEquals(shown, onUi { inspector.selectedObjects.toList() })
        }
        // Each undo steps back one click, giving b, then a, then nothing; redo brings a back.
        for ((cmd, shown) in listOf("CMD_UNDO" to listOf<Any>(b), "CMD_UNDO" to listOf(a), "CMD_UNDO" to emptyList(), "CMD_REDO" to listOf(a))) {
            EditorFixture.click(cmd)
            assertEquals(shown, onUi { inspector.selectedObjects.toList() })
            // After each step, the parts palette's selected rows must match the inspector.
            assertEquals(shown, onUi { appCtrl.mainFrameCtrl.paletteCtrl_parts.viewCtrl().getView().treeTableView!!.selectedNodes.map { it.source } })
        }
    }
}
