package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.answer
import com.telvifen.cubism.EditorFixture.choose
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.appCtrlImpl.ui.multiGifAnime.MultiGifAnimeSetting
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Color
import java.io.File
import javax.imageio.ImageIO
import javax.imageio.ImageReader
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JSpinner

/**
 * File > Export > Scene as PNG images (one PNG a frame of the work area, the scene drawn on a
 * transparent canvas) and as an animated GIF (a frame for each change of the picture, held while it
 * stays the same).
 */
class SceneImageSequenceExportTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun everyFrameOfTheWorkAreaIsWrittenAsAPictureOfTheScene() {
        val scene = sceneWithModel()
        onUi {
            scene.movieInfo.workspaceStart = 1
            // A work area of frames 1 to 3 gives three files, numbered from frame 1, not 0.
            scene.movieInfo.workspaceEnd = 3
        }
        // without a licence the export menu is off
        assertFalse(EditorFixture.reachable("CMD_EXPORT_SCENE_AS_PNG"))

        // what the item runs past the gate
        EditorFixture.commandLater("CMD_EXPORT_SCENE_AS_PNG")
        answer { choose(it, File(dir, "walk.png")) }
        // Waits for the UI thread to run through what was queued before it, so the files exist
        // before they are listed.
        onUi { }

        val out = dir.list()!!.filter { it.startsWith("walk") }.sorted()
        // The chosen name plus a five-digit frame number: frame 2 gives walk_00002.png.
        assertEquals(listOf("walk_00001.png", "walk_00002.png", "walk_00003.png"), out)
        val frame = ImageIO.read(File(dir, "walk_00002.png"))
        // The picture has the scene canvas size, 400 x 300.
        assertEquals(listOf(400, 300), listOf(frame.width, frame.height))
        // the model's mesh is drawn where it lies on the canvas, the rest stays transparent
        assertEquals(0xFF, frame.getRGB(150, 100) ushr 24)
        // (300, 250) is below every layer, which all end at y = 150, so it is fully transparent.
        assertEquals(0, frame.getRGB(300, 250) ushr 24)
        AnimationTestSupport.closeAnimations()
    }

    @Test
    fun theSceneIsAnAnimatedGifOfTheSizeGivenInItsSettings() {
        val scene = sceneWithModel()
        val track = onUi { scene.sceneSource.allTracks.filterIsInstance<CMvTrack_Live2DModel_Source>().single() }
        onUi {
            scene.movieInfo.fps = 30.0
            // With 20 frames, the GIF covers frames 0 to 19.
            scene.movieInfo.duration = 20
            // the model shows for frames 0 to 10 and is gone from frame 11
            (track.getTrackVisualEffect()!!.attrOpacity.valueData as CMutableSequence).apply {
                // Opacity 1 at frames 0 and 10 and 0 from 11, so the picture changes only once.
                setDoubleValueAuto(0, 1.0)
                setDoubleValueAuto(10, 1.0)
                setDoubleValueAuto(11, 0.0)
            }
        }
        assertFalse(EditorFixture.reachable("CMD_EXPORT_SCENE_AS_ANIMATED_GIF"))

        exportGif(File(dir, "scene.gif"), { dialog ->
            val (width, height) = EditorFixture.find<JSpinner>(dialog)
            width.value = 200
            height.value = 150
        }) { reader ->
            assertEquals(2, reader.getNumImages(true))
            val first = reader.read(0)
            assertEquals(listOf(200, 150), listOf(first.width, first.height))
            // the frame's colours as they are: red, green, blue
            assertEquals(listOf(0xFFFF0000, 0xFF00FF00, 0xFF0000FF).map { it.toInt() }, listOf(115, 155, 75).map { first.getRGB(it, 50) })
            // 11 and 9 frames at 30 a second, in hundredths
            val delays = (0 until 2).map {
                // Standard GIF image metadata format, where each frame's delay sits in its
                // GraphicControlExtension.
                val tree = reader.getImageMetadata(it).getAsTree("javax_imageio_gif_image_1.0")
                val gce = (0 until tree.childNodes.length).map(tree.childNodes::item).single { n -> n.nodeName == "GraphicControlExtension" }
                gce.attributes.getNamedItem("delayTime").nodeValue
            }
            // 11 frames at 30 fps are 36.7 hundredths, rounded to 37; 9 frames are exactly 30.
            assertEquals(listOf("37", "30"), delays)
        }
        AnimationTestSupport.closeAnimations()
    }

    @Test
    fun aGifExportedWithoutLoopingPlaysOnce() {
        val scene = sceneWithModel()
        onUi { scene.movieInfo.duration = 2 }
        // The second checkbox is looping; it is clicked only when ticked, so it ends unticked
        // whatever its default.
        exportGif(File(dir, "once.gif"), { dialog -> EditorFixture.find<JCheckBox>(dialog)[1].let { loop -> if (loop.isSelected) loop.doClick() } }) { reader ->
            val tree = reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0")
            // no NETSCAPE2.0 loop count: a count of 1 would make viewers play it twice
            assertTrue((0 until tree.childNodes.length).none { tree.childNodes.item(it).nodeName == "ApplicationExtensions" })
        }
        AnimationTestSupport.closeAnimations()
    }

    /**
     * Exports the scene as a GIF of its full range to [file] through its menu item, [setUp] filling
     * in the rest of the settings dialog, and hands the GIF's reader to [check].
     */
    private fun exportGif(file: File, setUp: (JDialog) -> Unit, check: (ImageReader) -> Unit) {
        EditorFixture.commandLater("CMD_EXPORT_SCENE_AS_ANIMATED_GIF")
        answer { dialog ->
            setUp(dialog)
            // Set after setUp, so every export covers the full range whatever setUp left in the
            // combo box.
            EditorFixture.find<JComboBox<*>>(dialog).single().selectedItem = MultiGifAnimeSetting.ExportRange.FULL
            EditorFixture.pressOk(dialog)
        }
        // After the settings dialog comes the file chooser.
        answer { choose(it, file) }
        onUi { }
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        // The reader reads from this stream, so check has to finish before use closes it.
        ImageIO.createImageInputStream(file).use { input ->
            reader.input = input
            check(reader)
        }
    }

    /**
     * A model with a blue square (100, 50, 100 x 100 on a canvas of 400 x 300), a red and a green
     * strip beside it saved, and dropped on a new scene of the same size, the current view.
     */
    private fun sceneWithModel(): CSceneDocument {
        // The red and green strips are 40 wide at x 210 and 290, clear of the square and of each
        // other.
        val doc = CanvasPictures.openModel(400, 300, Layer("eye", 100, 50, 100, 100, Color.BLUE),
            Layer("red", 210, 50, 40, 100, Color.RED), Layer("green", 290, 50, 40, 100, Color.GREEN))
        val modelFile = File(dir, "model.cmo3")
        // The model is saved because dropModel places a model from a file.
        assertTrue(onUi { doc.saveDocument(modelFile) })
        val scene = AnimationTestSupport.addScene()
        onUi {
            scene.sceneSource.canvas.pixelWidth = 400
            // The scene canvas matches the model's, so each model pixel lands on the same scene
            // pixel.
            scene.sceneSource.canvas.pixelHeight = 300
        }
        AnimationTestSupport.dropModel(modelFile)
        return scene
    }
}
