package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.model.io.builder.ModelBuilder
import com.telvifen.cubism.newModelWithKeyedMesh
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** A model exported by the editor and dropped on a scene becomes a moc3 track, whose parameters move its art meshes. */
class Moc3TrackTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun anExportedModelDroppedOnASceneIsAMoc3TrackWhoseParametersMoveItsMesh() {
        // a mesh that lies 40 px further right at one end of ParamAngleX, exported
        val (doc, mesh) = newModelWithKeyedMesh()
        val file = File(dir, "model.moc3")
        onUi {
            // Positions are stored as x, y pairs, so step 2 moves only the x values.
            mesh.keyforms[1].positions.let { p -> for (i in p.indices step 2) p[i] += 40f }
            ModelBuilder(doc.modelSource).build().write(file)
        }
        AnimationTestSupport.addScene()
        AnimationTestSupport.dropFile(file)
        val track = onUi { TimelineState.currentScene().allTracks.filterIsInstance<CMvTrack_Moc3_Source>().single() }
        // The track has only the parameter the mesh was keyed on.
        assertEquals(listOf("ParamAngleX"), onUi { track.parameterSourceSet.map { it.id.idString } })

        // ParamAngleX keyed to 30 on the track moves the mesh 20 px from where it lies at the default
        fun meshX() = onUi {
            val scene = (appCtrl.currentViewContext as CEViewContext_SceneView).sceneInstance
            val instance = scene.allTrackInstances.filterIsInstance<CMvTrack_Moc3_Instance>().single()
            instance.getIdToDrawableEntity()[mesh.id.idString]!!.getPositions()[0]
        }
        // The scene is drawn before each reading, so the instance positions are up to date.
        CanvasPictures.canvasPixels()
        val atDefault = meshX()
        onUi { (track.getKeyParam()!!.attrList.single() as CMvAttrF).setValueAuto(0, 30f) }
        CanvasPictures.canvasPixels()
        // Only the distance is checked, not its direction.
        assertEquals(20f, Math.abs(meshX() - atDefault), 0.01f)
    }
}
