package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.resources.CLayer
import com.telvifen.cubism.doc.resources.CLayeredImage
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import com.telvifen.util.async.ActionCallback
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Color
import java.io.File

/** The model picture as a PSD: one layer a drawable, drawn alone at the size of the canvas, back to front. */
class ModelPictureExportTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun eachDrawableIsALayerOfThePsdInDrawOrder() {
        CanvasPictures.openModel(400, 300, Layer("eye", 100, 50, 100, 100, Color.BLUE), Layer("bg", 0, 0, 400, 300, Color.RED))
        val view = onUi { appCtrl.completePack.currentViewContext } as CEViewContext_ModelingView
        val file = File(dir, "picture.psd")
        val reveal = AppSetting.file.menuOpenDirectory
        AppSetting.file.menuOpenDirectory = false
        try {
            val cb = ActionCallback.empty
            onUi { PsdExporter(cb, file, view, 400, 300).export(cb) }
        } finally {
            AppSetting.file.menuOpenDirectory = reveal
        }

        val layers = CLayeredImage.load(file).rootLayer.children.map { it as CLayer }
        assertEquals(listOf("eye", "bg"), layers.map { it.name })
        fun pixel(layer: CLayer, x: Int, y: Int) = layer.imageResource!!.image.jBufferedImage.getRGB(x - layer.bounds.x, y - layer.bounds.y)
        assertEquals(0xFF0000FF.toInt(), pixel(layers[0], 150, 100))
        assertEquals(0, pixel(layers[0], 300, 250) ushr 24)
        assertEquals(0xFFFF0000.toInt(), pixel(layers[1], 150, 100))
    }
}
