package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import java.awt.Color

/** The view buttons drawn over the canvas turn the display of the drawables and of the grid on and off. */
class DisplayTogglesTest {

    @Test
    fun theDrawableAndGridButtonsHideAndShowWhatTheyName() {
        CanvasPictures.openModel(400, 300, Layer("bg", 0, 0, 400, 300, Color.RED))
        val view = onUi { appCtrl.completePack.currentViewContext } as CEViewContext_ModelingView
        CanvasPictures.canvasPixels()
        val inside = CanvasPictures.onCanvas(350f, 250f, view)
        fun shown() = CanvasPictures.canvasPixels(inside.x to inside.y).single()

        CanvasPictures.clickToolbarButton("btnViewDrawable")
        assertNotEquals(0xFF0000, shown())
        CanvasPictures.clickToolbarButton("btnViewDrawable")
        assertEquals(0xFF0000, shown())

        val gridOn = onUi { view.isGridVisible() }
        CanvasPictures.clickToolbarButton("btnChangeGrid")
        assertEquals(!gridOn, onUi { view.isGridVisible() })
        CanvasPictures.clickToolbarButton("btnChangeGrid")
        assertEquals(gridOn, onUi { view.isGridVisible() })
    }
}
