/*
 * Drives the last item of a track's timeline menu, export, and checks the file it writes. The
 * first test keys a mouth parameter, answers the file chooser with a path and decodes the motion
 * JSON written there. The second adds a parameter controller to a moc3 track, accepts the proposed
 * file and reads it back through the loader. Each test waits for the file to exist before reading
 * it.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.answer
import com.telvifen.cubism.EditorFixture.choose
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup.ParamCtrlGroupLoader
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup.ParamCtrlGroupSet
import net.arnx.jsonic.JSON
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.JFileChooser
import javax.swing.SwingUtilities

/**
 * Export of a track from its menu in the timeline: the track's keyed curves as a motion file, and
 * the parameter controllers of a moc3 track as the file beside its model.
 */
class TrackExportTest {

    /**
     * JUnit gives each test a fresh directory, and the models and exported files all go there.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun exportOfATrackWritesItsKeyedCurves() {
        val (_, track) = AnimationTestSupport.sceneWithModel(dir, timeline = true)
        onUi {
            // The attribute id carries a Param__ prefix that the exported curve Id lacks, as the
            // assertion below shows.
            val mouth = track.keyParamEffect!!.attrList.first { it.id.idString == "Param__ParamMouthOpenY" } as CMvAttrF
            (mouth.valueData as CMutableSequence).setDoubleValueAuto(0, 0.0)
            (mouth.valueData as CMutableSequence).setDoubleValueAuto(15, 1.0)
        }

        val export = AnimationTestSupport.trackMenu(track).last()
        // The click is queued with invokeLater instead of being run inside onUi, so the block
        // returns even though export opens a modal chooser.
        onUi { SwingUtilities.invokeLater { export.doClick() } }
        val file = File(dir, "mouth.motion3.json")
        answer { choose(it, file) }
        EditorFixture.await { file.isFile }

        val curves = (JSON.decode<Map<String, Any?>>(file.readText())["Curves"] as List<*>).map { it as Map<*, *> }
        // only keyed parameters go out
        assertEquals(listOf("ParamMouthOpenY"), curves.filter { it["Target"] == "Parameter" }.map { it["Id"] })
        val segments = (curves.single { it["Id"] == "ParamMouthOpenY" }["Segments"] as List<*>).map { (it as Number).toDouble() }
        // The first two numbers of Segments are the curve's first point, time then value: frame 0
        // keyed to 0.0. Later points are matched as any adjacent pair, so the check does not rest
        // on the segment type numbers between them.
        assertEquals(listOf(0.0, 0.0), segments.take(2))
        // the key at frame 15: 1.0 at half a second
        assertTrue(segments.windowed(2).contains(listOf(0.5, 1.0)), "$segments")
    }

    @Test
    @Suppress("DEPRECATION")
    fun exportOfTheControllersOfATrackWritesThemBesideItsModel() {
        val (tracks, mesh) = AnimationTestSupport.moc3Scene(dir)
        val marker = AnimationTestSupport.addController(tracks.single(), mesh)

        val export = AnimationTestSupport.trackMenu(tracks.single()).last()
        onUi { SwingUtilities.invokeLater { export.doClick() } }
        // the file proposed, beside the model
        answer { onUi { EditorFixture.find<JFileChooser>(it).single().approveSelection() } }
        EditorFixture.await { File(dir, "model.paramctrl").isFile }
        val read = ParamCtrlGroupSet()
        // The loader is given the model's path, so it succeeds only if the controllers were
        // written under the name beside it.
        assertTrue(ParamCtrlGroupLoader.load(File(dir, "model.moc3"), read))
        assertEquals(listOf(marker.guid), read.paramCtrlMarkerList.map { it.guid })
        AnimationTestSupport.closeAnimations()
    }
}
