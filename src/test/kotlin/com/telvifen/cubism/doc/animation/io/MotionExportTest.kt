/*
 * Exports the keys of a model track as motion3.json through the Export Motion command and checks
 * the file and its reading. Each test builds a scene with a model track, sets keys on the UI
 * thread, starts the command with commandLater and answers the dialogs that follow in order: the
 * settings dialog, then the file chooser. The JSON is then decoded and checked, or read back into
 * a new track with ModelTrackReader and compared frame by frame.
 */
package com.telvifen.cubism.doc.animation.io

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.answer
import com.telvifen.cubism.EditorFixture.button
import com.telvifen.cubism.EditorFixture.choose
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSource
import javax.swing.JCheckBox
import javax.swing.JOptionPane
import net.arnx.jsonic.JSON
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** File > Export > Motion: the keys of a model track written as motion3.json and read back. */
class MotionExportTest {

    /**
     * JUnit makes a fresh directory for each test, so the model file and exported JSON of one test
     * never meet another's.
     */
    @TempDir
    lateinit var dir: File

    /**
     * The attribute id is the parameter id with a prefix, while the exported curve uses the bare
     * id; the `!!` fails the test if the track has no key parameter effect.
     */
    private fun angle(track: CMvTrack_Live2DModel_Source) =
        track.keyParamEffect!!.attrList.first { it.id.idString == "Param__ParamAngleX" } as CMvAttrF

    @Test
    fun keysOfTheTrackAreWrittenAndReadBack() {
        EditorFixture.newModel()
        val doc: CSceneDocument = AnimationTestSupport.addScene()
        val model = AnimationTestSupport.modelFile(dir)
        val track = AnimationTestSupport.dropModel(model)
        // Keys at frames 0 and 30 inside a 60-frame scene; the asserts below rely on these
        // numbers.
        onUi {
            doc.movieInfo.duration = 60
            doc.movieInfo.workspaceStart = 0
            doc.movieInfo.workspaceEnd = 60
            val keys = angle(track).valueData as CMutableSequence
            keys.setDoubleValueAuto(0, 0.0)
            keys.setDoubleValueAuto(30, 20.0)
        }

        val file = File(dir, "nod.motion3.json")
        // without a licence the export menu is off: what its item runs past the gate
        assertFalse(EditorFixture.reachable("CMD_EXPORT_MOTION"))
        // Started without waiting, so this thread can answer the dialogs the command opens.
        EditorFixture.commandLater("CMD_EXPORT_MOTION")
        answer { button(it.rootPane, "OK").doClick() }
        answer { choose(it, file) }
        EditorFixture.await { file.isFile }

        val json = JSON.decode<Map<String, Any?>>(file.readText())
        val meta = json["Meta"] as Map<*, *>
        // At 30 fps the 60 frames give a duration of 60 / 30 = 2.0 seconds.
        assertEquals(30.0, (meta["Fps"] as Number).toDouble())
        assertEquals(2.0, (meta["Duration"] as Number).toDouble())
        val curves = (json["Curves"] as List<*>).map { it as Map<*, *> }
        val curve = curves.single { it["Target"] == "Parameter" && it["Id"] == "ParamAngleX" }
        val segments = (curve["Segments"] as List<*>).map { (it as Number).toDouble() }
        // A curve opens with time and value of its first point: the key at frame 0 with value 0.0.
        assertEquals(listOf(0.0, 0.0), segments.take(2))

        // the motion read back into another track of the model gives the same curve
        val other = onUi { CMvTrack_Live2DModel_Source.create(doc.sceneSource, model) }
        // The reader reports 30 fps and turns the 2.0 seconds back into 60 frames.
        val result = onUi { ModelTrackReader.read(other, file, false) }!!
        assertEquals(30.0, result.fps)
        assertEquals(60, result.duration)
        // Frames 10 and 15 lie between the two keys, so the interpolation must match too, not only
        // the keys.
        for (frame in listOf(0, 10, 15, 30)) {
            assertEquals(onUi { angle(track).getDoubleValue(frame) }, onUi { angle(other).getDoubleValue(frame) }, 0.01)
        }
    }

    @Test
    fun bakingLipSyncKeepsAKeyAfterTheTrackEnd() {
        val (doc, track) = AnimationTestSupport.sceneWithModel(dir)
        onUi {
            doc.movieInfo.duration = 60
            doc.movieInfo.workspaceStart = 0
            doc.movieInfo.workspaceEnd = 60
            // The key at frame 45 falls after a track of 45 frames.
            track.duration = 45
            val mouth = track.keyParamEffect!!.attrList.first { it.id.idString == "Param__ParamMouthOpenY" } as CMvAttrF
            (mouth.valueData as CMutableSequence).apply { setDoubleValueAuto(0, 0.0); setDoubleValueAuto(45, 1.0) }
        }

        val file = File(dir, "baked.motion3.json")
        EditorFixture.commandLater("CMD_EXPORT_MOTION")
        answer {
            // the second box: bake lip sync and eye blink
            EditorFixture.find<JCheckBox>(it)[1].isSelected = true
            button(it.rootPane, "OK").doClick()
        }
        answer { choose(it, file) }
        EditorFixture.await { file.isFile }

        val curves = (JSON.decode<Map<String, Any?>>(file.readText())["Curves"] as List<*>).map { it as Map<*, *> }
        // Segments alternate time in seconds and value, so a key shows as a neighbouring pair.
        val segments = (curves.single { it["Id"] == "ParamMouthOpenY" }["Segments"] as List<*>).map { (it as Number).toDouble() }
        // the key at frame 45, the first after the track (0..44): 1.0 at one and a half seconds
        assertTrue(segments.windowed(2).contains(listOf(1.5, 1.0)), "$segments")
        AnimationTestSupport.closeAnimations()
    }

    @Test
    fun aParameterIdWithAnAtSignStopsTheExportAndIsNamed() {
        EditorFixture.newModel()
        AnimationTestSupport.addScene()
        val model = File(dir, "at.cmo3")
        val source = CModelSource.createNew(CModelSource.defaultTemplate(), 400, 300)
        source.handler.addParameter(source.rootParameterGroup,
            CParameterSource(source.handler.createId(CParameterId("Param@Tilt")), "Tilt", -30f, 30f, 0f))
        // A model that fails to save would make the rest meaningless, so it stops here.
        check(source.saveModel(model))
        val track = AnimationTestSupport.dropModel(model)
        onUi {
            val tilt = track.keyParamEffect!!.attrList.first { it.id.idString == "Param__Param@Tilt" } as CMvAttrF
            (tilt.valueData as CMutableSequence).apply { setDoubleValueAuto(0, 0.0); setDoubleValueAuto(30, 20.0) }
        }

        EditorFixture.commandLater("CMD_EXPORT_MOTION")
        answer { button(it.rootPane, "OK").doClick() }
        // an error naming the parameter, and no file chooser after it
        answer { dialog ->
            val message = EditorFixture.find<JOptionPane>(dialog).single().message.toString()
            // Both the parameter's name and its id end with Tilt.
            assertTrue(message.endsWith("Tilt"), message)
            EditorFixture.pressOk(dialog)
        }
        // An empty UI call lets queued events finish before open dialogs and files are counted.
        onUi { }
        assertTrue(EditorFixture.openDialogs().isEmpty())
        // Export stopped before the chooser, so no JSON file exists in the directory.
        assertTrue(dir.listFiles()!!.none { it.name.endsWith(".json") })
        AnimationTestSupport.closeAnimations()
    }
}
