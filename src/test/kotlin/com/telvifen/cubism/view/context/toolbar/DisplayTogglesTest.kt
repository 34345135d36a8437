package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.guiEntity.AGSimpleIconButtonEntity
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import com.telvifen.graphics3d.type.GVector2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.event.InputEvent
import java.awt.event.MouseEvent

/** The view buttons drawn over the canvas turn the display of the drawables and of the grid on and off. */
class DisplayTogglesTest {

    private fun clickButton(view: CEViewContext_ModelingView, name: String) = onUi {
        val r = view.sceneGraph.objectsOnComponent.traverseAll().filterIsInstance<AGSimpleIconButtonEntity>()
            .single { it.entityName == name }.getRectOnComponent()
        val c = appCtrl.mainFrameCtrl.canvasCtrl.canvas().jComponent
        val x = Math.round(r.x + r.width / 2)
        val y = Math.round(r.y + r.height / 2)
        c.dispatchEvent(MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1))
        c.dispatchEvent(MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0L, 0, x, y, 1, false, MouseEvent.BUTTON1))
    }

    @Test
    fun theDrawableAndGridButtonsHideAndShowWhatTheyName() {
        CanvasPictures.openModel(400, 300, Layer("bg", 0, 0, 400, 300, Color.RED))
        val view = onUi { appCtrl.completePack.currentViewContext } as CEViewContext_ModelingView
        CanvasPictures.canvasPixels()
        val inside = onUi { view.cameraManager.documentToComponent(GVector2(350f, 250f))!! }
        fun shown() = CanvasPictures.canvasPixels(inside.x to inside.y).single()

        clickButton(view, "btnViewDrawable")
        assertNotEquals(0xFF0000, shown())
        clickButton(view, "btnViewDrawable")
        assertEquals(0xFF0000, shown())

        val gridOn = onUi { view.isGridVisible() }
        clickButton(view, "btnChangeGrid")
        assertEquals(!gridOn, onUi { view.isGridVisible() })
        clickButton(view, "btnChangeGrid")
        assertEquals(gridOn, onUi { view.isGridVisible() })
    }
}
