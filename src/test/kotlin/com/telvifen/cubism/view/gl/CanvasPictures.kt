package com.telvifen.cubism.view.gl

import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.resources.CLayer
import com.telvifen.cubism.doc.resources.CLayeredImage
import com.telvifen.cubism.process.psd.PsdImporter
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.guiEntity.AGSimpleIconButtonEntity
import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.view.glWrapper.GLRenderCallback
import com.telvifen.type.CRect
import java.awt.Color
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer

/** Models made from pictures, and the pixels the main window's canvas shows. */
object CanvasPictures {

    /** A layer of one [color] at [x], [y] (canvas pixels). */
    class Layer(val name: String, val x: Int, val y: Int, val w: Int, val h: Int, val color: Color)

    /**
     * A PSD of [width] x [height] with [layers] (top first) opened as a new model, as dropping it
     * on an empty editor does; its modeling view is the current one.
     */
    fun openModel(width: Int, height: Int, vararg layers: Layer): CModelingDocument {
        /**
         * Accessed before onUi for the side effect of its getter; the value is discarded.
         */
        appCtrl
        return onUi {
            val psd = CLayeredImage("picture.psd").apply { this.width = width; this.height = height }
            // Layers are reversed and each is inserted at index 0, so the first layer given ends
            // up first among the root's children.
            for (l in layers.reversed()) {
                val image = BufferedImage(l.w, l.h, BufferedImage.TYPE_INT_ARGB)
                image.createGraphics().apply { color = l.color; fillRect(0, 0, l.w, l.h); dispose() }
                // The layer's x and y are the image's offset on the canvas.
                psd.rootLayer.addChild(CLayer(psd, l.name, CImageResource(CWritableImage(image)), l.x, l.y), 0)
            }
            PsdImporter.importAsNewModel(appCtrl, psd, File("picture.psd"))
            // The cast fails if the import leaves any other kind of document current.
            appCtrl.currentDoc as CModelingDocument
        }
    }

    /** Where [view] (the current view) shows the point [x], [y] of its document, on the canvas. */
    fun onCanvas(x: Float, y: Float, view: CEViewContext? = null): GVector2 =
        onUi { (view ?: appCtrl.completePack.currentViewContext!!).cameraManager.documentToComponent(GVector2(x, y))!! }

    /**
     * A drag of the left button with the current view's tool through [points] (canvas
     * coordinates of the document); one point is a click; [mods] are keys held (InputEvent masks);
     * [pause] ms pass after each move, as between a user's moves.
     */
    fun drag(vararg points: Pair<Float, Float>, mods: Int = 0, pause: Long = 0) {
        val c = onUi { appCtrl.mainFrameCtrl.canvasCtrl.canvas().jComponent }
        // All points are mapped up front, so every move uses the camera as it was at the press.
        val at = points.map { (x, y) -> onCanvas(x, y) }
        fun send(id: Int, p: GVector2, mods: Int) = onUi {
            // Coordinates are rounded to whole component pixels, and every event keeps a click
            // count of 1.
            c.dispatchEvent(MouseEvent(c, id, System.currentTimeMillis(), mods, Math.round(p.x), Math.round(p.y), 1, false, MouseEvent.BUTTON1))
        }
        // With a single point, the press and the release land on the same spot and make a click.
        send(MouseEvent.MOUSE_PRESSED, at.first(), InputEvent.BUTTON1_DOWN_MASK or mods)
        // The pause follows each move; a pause of 0 sends the moves back to back.
        for (p in at.drop(1)) { send(MouseEvent.MOUSE_DRAGGED, p, InputEvent.BUTTON1_DOWN_MASK or mods); Thread.sleep(pause) }
        // The release carries no button-down mask because the button is up by then, but it still
        // names BUTTON1.
        send(MouseEvent.MOUSE_RELEASED, at.last(), mods)
    }

    /** A click on the button named [name] of the toolbar drawn over the current view. */
    fun clickToolbarButton(name: String) {
        val r = onUi {
            appCtrl.completePack.currentViewContext!!.sceneGraph.objectsOnComponent.traverseAll()
                .filterIsInstance<AGSimpleIconButtonEntity>().single { it.entityName == name }.getRectOnComponent()
        }
        val c = onUi { appCtrl.mainFrameCtrl.canvasCtrl.canvas().jComponent }
        // The button is clicked at its centre. For example, a 16 x 16 rect at (10, 20) gives (18,
        // 28).
        val x = Math.round(r.x + r.width / 2)
        val y = Math.round(r.y + r.height / 2)
        onUi {
            // Press and release happen at the same point, with no move between them.
            c.dispatchEvent(MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1))
            c.dispatchEvent(MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0L, 0, x, y, 1, false, MouseEvent.BUTTON1))
        }
    }

    /**
     * The colours the canvas shows in a short run across a horizontal line at [x], [y] (canvas
     * coordinates of the document), for lines one pixel wide.
     */
    fun pixelsAcross(x: Float, y: Float): List<Int> {
        val p = onCanvas(x, y)
        // Five pixels are read, from two above the point to two below it, so a one-pixel line is
        // caught even when rounding shifts it.
        return canvasPixels(*(-2..2).map { p.x to p.y + it }.toTypedArray())
    }

    /**
     * The colours (RGB) the canvas shows at [points] (component coordinates of the canvas), read
     * back from a frame drawn now.
     */
    fun canvasPixels(vararg points: Pair<Float, Float>): List<Int> = onUi {
        val panel = appCtrl.mainFrameCtrl.canvasCtrl.canvas()
        val result = ArrayList<Int>()
        // Reading happens only on the first render after the callback is added, even if the panel
        // renders again.
        var read = false
        val reader = object : GLRenderCallback {
            override fun init3d(renderContext: RenderContext) {}
            override fun resize3d(renderContext: RenderContext, clientRect: CRect) {}
            override fun dispose3d(renderContext: RenderContext) {}
            override fun render3d(renderContext: RenderContext) {
                if (read) return
                read = true
                val gl = renderContext.gl
                val b = ByteBuffer.allocateDirect(4)
                // GL rows count from the bottom, so y is flipped. At height 300, component y 0
                // becomes row 299.
                val height = panel.screenBounds.height
                for ((x, y) in points) {
                    // The buffer is rewound for each point; only its first three bytes are used,
                    // as red, green and blue.
                    b.clear()
                    gl.glReadPixels(Math.round(x), height - 1 - Math.round(y), 1, 1, 0x1908, 0x1401, b)
                    // "and 255" undoes byte sign extension before packing to 0xRRGGBB. For
                    // example, bytes 255, 0, 0 give 0xFF0000.
                    result += (b.get(0).toInt() and 255 shl 16) or (b.get(1).toInt() and 255 shl 8) or (b.get(2).toInt() and 255)
                }
            }
        }
        // The reader stays attached after reading; the read flag makes later frames skip it.
        panel.addGLCallback(reader)
        panel.jComponent.display()
        // The result is returned right after display(), so the read must take place during that
        // call.
        result
    }
}
