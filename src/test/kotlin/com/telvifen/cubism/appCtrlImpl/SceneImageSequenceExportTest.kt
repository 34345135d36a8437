package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.CAnimation
import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import com.telvifen.util.async.ActionCallback
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Color
import java.io.File
import javax.imageio.ImageIO
import kotlin.jvm.internal.Ref

/** A scene written as an image sequence: one PNG a frame of the range, the scene drawn on a transparent canvas. */
class SceneImageSequenceExportTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun everyFrameOfTheRangeIsWrittenAsAPictureOfTheScene() {
        val doc = CanvasPictures.openModel(400, 300, Layer("eye", 100, 50, 100, 100, Color.BLUE))
        val modelFile = File(dir, "model.cmo3")
        assertTrue(onUi { doc.saveDocument(modelFile) })
        val scene = onUi {
            val content = CAnimationFileContent(appCtrl.completePack, CAnimation("animation"), null)
            val source = CSceneSource(content.animation, "scene")
            source.canvas.pixelWidth = 400
            source.canvas.pixelHeight = 300
            source.rootTrack.addChild(CMvTrack_Live2DModel_Source.create(source, modelFile))
            content.addScene(source, false)
        }
        val out = File(dir, "frames").also { it.mkdirs() }
        val done = Ref.BooleanRef()
        val cb = ActionCallback.empty
        ProjectUpdateStep(appCtrl, scene, out, "", 0, 2, Ref.IntRef(), Ref.IntRef().also { it.element = 2 },
            false, false, false, cb, 0, false, false, done).invoke(cb)

        assertTrue(done.element)
        assertEquals(listOf("scene_00000.png", "scene_00001.png", "scene_00002.png"), out.list()!!.sorted())
        val frame = ImageIO.read(File(out, "scene_00001.png"))
        assertEquals(listOf(400, 300), listOf(frame.width, frame.height))
        // the model's mesh is drawn where it lies on the canvas, the rest stays transparent
        assertEquals(0xFF, frame.getRGB(150, 100) ushr 24)
        assertEquals(0, frame.getRGB(300, 250) ushr 24)
    }
}
