package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color
import java.io.File
import java.nio.file.Files

/** A model placed on a scene track is drawn with the textures of its art meshes, in their draw order. */
class ModelTrackDrawTest {

    /** A model of [layers] (400 x 300, top first) saved and dropped on a new scene, drawn once: the model and its track. */
    private fun modelOnScene(vararg layers: Layer): Pair<CModelingDocument, CMvTrack_Live2DModel_Source> {
        val doc = CanvasPictures.openModel(400, 300, *layers)
        // Each call gets a fresh directory under target, so model files from different tests do
        // not meet.
        val file = File(Files.createTempDirectory(File("target").toPath(), "track").toFile(), "picture.cmo3")
        check(onUi { doc.modelSource.saveModel(file) })
        AnimationTestSupport.addScene()
        val track = AnimationTestSupport.dropModel(file)
        // One draw before returning, so callers find the track's model ready.
        CanvasPictures.canvasPixels()
        return doc to track
    }

    @Test
    fun aSavedModelDroppedOnASceneIsDrawnWithItsTextures() {
        val (doc, track) = modelOnScene(Layer("left", 0, 0, 200, 300, Color.RED), Layer("right", 200, 0, 200, 300, Color.BLUE))
        // the pictures lie on the meshes as in the model that was saved
        assertEquals(onUi { doc.modelSource.allArtMeshes.map { it.uvs.toList() } }, onUi { track.model.allArtMeshes.map { it.uvs.toList() } })
        // the view shows the model with both its pictures
        val vp = onUi { appCtrl.completePack.currentViewContext!!.cameraManager.viewportRectOnComponent }
        // The viewport is sampled every 10 px, offset to component coordinates.
        val grid = (0 until vp.width step 10).flatMap { x -> (0 until vp.height step 10).map { y -> vp.x + x + 0f to vp.y + y + 0f } }
        val shown = CanvasPictures.canvasPixels(*grid.toTypedArray()).toSet()
        // Colours are compared as 0xRRGGBB; on failure, the message lists every colour seen.
        assertTrue(0xFF0000 in shown && 0x0000FF in shown, shown.joinToString { Integer.toHexString(it) })
    }

    @Test
    fun theLayersOfAModelOnASceneOverlapInTheirDrawOrder() {
        // Layers are given top first, so the patch (150–250 × 100–200) covers the middle point
        // (200, 150) of the 400 × 300 model.
        modelOnScene(Layer("patch", 150, 100, 100, 100, Color.BLUE), Layer("background", 0, 0, 400, 300, Color.RED))
        // the patch drawn over the background shows at the middle of the scene, as in the model
        val vp = onUi { appCtrl.completePack.currentViewContext!!.cameraManager.viewportRectOnComponent }
        val middle = vp.x + vp.width / 2f to vp.y + vp.height / 2f
        assertEquals(listOf(0x0000FF), CanvasPictures.canvasPixels(middle))
    }
}
