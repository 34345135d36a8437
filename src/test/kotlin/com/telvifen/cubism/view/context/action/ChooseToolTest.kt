/*
 * Checks that the tool buttons of the main window change what a drag on the canvas does to a
 * two-mesh model. With the arrow tool, a click picks a whole mesh. The brush then selects points
 * of that mesh. The arrow then drags those points. The selector, mesh lookups and keyform reads
 * all go through onUi, and the calls must run in this order: each step relies on the selection
 * left by the one before it.
 */
package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_BrushSelection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color

/** The tool buttons of the main window choose what a click or a drag on the canvas does. */
class ChooseToolTest {

    @Test
    fun theArrowSelectsTheBrushPicksPointsAndTheArrowDragsThem() {
        // The eye's square spans 100..200 by 50..150, and bg fills the whole 400x300 canvas, so
        // the two overlap wherever the eye is.
        val doc = CanvasPictures.openModel(400, 300,
            Layer("eye", 100, 50, 100, 100, Color.BLUE), Layer("bg", 0, 0, 400, 300, Color.RED))
        val selector = onUi { (doc.currentEditMode as CModelingEditMode_Main).selector }
        val eye = onUi { doc.modelSource.allArtMeshes.single { it.localName == "eye" } }
        val bg = onUi { doc.modelSource.allArtMeshes.single { it.localName == "bg" } }
        CanvasPictures.canvasPixels()

        onUi { appCtrl.mainFrameCtrl.viewCtrl.toolGroupArrow().doClick() }
        // The point 150,100 lies inside both meshes, yet only the eye is expected to be selected.
        CanvasPictures.drag(150f to 100f)
        assertEquals(listOf(eye.guid), onUi { selector.selectedGuids.toList() })

        onUi { appCtrl.mainFrameCtrl.viewCtrl.toolGroupBrushSelection().doClick() }
        assertEquals(ToolGroup_BrushSelection, onUi { appCtrl.toolGroup })
        // The brush stroke runs from 90,40 to 110,60 and passes over the eye's top-left corner at
        // 100,50.
        CanvasPictures.drag(90f to 40f, 100f to 50f, 110f to 60f)
        // This checks only that some points were taken, not which ones.
        assertTrue(onUi { selector.selectedPoints.isNotEmpty() })

        onUi { appCtrl.mainFrameCtrl.viewCtrl.toolGroupArrow().doClick() }
        // The drag starts on that corner and moves it by 20,20, so the corner should end up near
        // 120,70.
        CanvasPictures.drag(100f to 50f, 110f to 60f, 120f to 70f)
        // copyOf keeps the values as they are right after the drag; they are the x,y pairs of the
        // single keyform.
        val corner = onUi { eye.keyforms.single().let { (it as CArtMeshForm).positions.copyOf() } }
        // The first pair is the corner's x and y; on failure the message prints every position.
        assertTrue(corner[0] > 100f && corner[1] > 50f, corner.toList().toString())
        // The background mesh keeps its four corners, because the drag moves only the eye's
        // selected points.
        assertEquals(listOf(0f, 0f, 400f, 0f, 400f, 300f, 0f, 300f), onUi { bg.positions.toList() })
    }
}
