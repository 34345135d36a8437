package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.answer
import com.telvifen.cubism.EditorFixture.choose
import com.telvifen.cubism.doc.resources.CLayer
import com.telvifen.cubism.doc.resources.CLayeredImage
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Color
import java.io.File
import javax.imageio.ImageIO

/**
 * File > Export > Model as PSD / as PNG: the PSD has a layer a drawable, drawn alone at the size of
 * the canvas, back to front; the PNG export writes each image of the model into a folder.
 */
class ModelPictureExportTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun thePsdHasALayerADrawableAndThePngsAreTheModelsImages() {
        // The eye covers x 100..200 and y 50..150 on a 400x300 canvas. The point (150, 100) lies
        // inside it, and (300, 250) lies only inside bg.
        CanvasPictures.openModel(400, 300, Layer("eye", 100, 50, 100, 100, Color.BLUE), Layer("bg", 0, 0, 400, 300, Color.RED))
        // without a licence the export menu is off
        assertFalse(EditorFixture.reachable("CMD_EXPORT_MODEL_AS_PSD"))
        assertFalse(EditorFixture.reachable("CMD_EXPORT_MODEL_AS_PNG"))

        // what the items run past the gate
        val file = File(dir, "picture.psd")
        val reveal = AppSetting.file.menuOpenDirectory
        AppSetting.file.menuOpenDirectory = false
        try {
            EditorFixture.commandLater("CMD_EXPORT_MODEL_AS_PSD")
            answer { choose(it, file) }
            // The commands run later, so the test waits for the written file or folder, not for
            // the command.
            EditorFixture.await { file.isFile }
            val folder = File(dir, "images").also { it.mkdirs() }
            EditorFixture.commandLater("CMD_EXPORT_MODEL_AS_PNG")
            answer { choose(it, folder) }
            EditorFixture.await { folder.list()!!.isNotEmpty() }

            // One image at canvas size. At (150, 100) the blue eye is over the red bg; elsewhere
            // bg shows.
            val image = ImageIO.read(folder.listFiles()!!.single())
            assertEquals(listOf(400, 300), listOf(image.width, image.height))
            assertEquals(0xFF0000FF.toInt(), image.getRGB(150, 100))
            assertEquals(0xFFFF0000.toInt(), image.getRGB(300, 250))
        } finally {
            AppSetting.file.menuOpenDirectory = reveal
        }

        val layers = CLayeredImage.load(file).rootLayer.children.map { it as CLayer }
        assertEquals(listOf("eye", "bg"), layers.map { it.name })
        // A layer image is only as large as its bounds, so canvas points are shifted by the
        // layer's origin.
        fun pixel(layer: CLayer, x: Int, y: Int) = layer.imageResource!!.image.jBufferedImage.getRGB(x - layer.bounds.x, y - layer.bounds.y)
        assertEquals(0xFF0000FF.toInt(), pixel(layers[0], 150, 100))
        // ushr 24 keeps the alpha: the eye layer, drawn alone, is clear outside the eye.
        assertEquals(0, pixel(layers[0], 300, 250) ushr 24)
        assertEquals(0xFFFF0000.toInt(), pixel(layers[1], 150, 100))
    }
}
