/*
 * Exercises the extended interpolation extension from its dialog through to a scene. A keyed mesh
 * is shifted at one key, and the dialog adds a curve whose generated keys are checked before the
 * model is saved. Undo removes the extension. The saved file is then dropped into a new scene,
 * where a key on the model's track moves the mesh, and the mesh's canvas position is measured.
 */
package com.telvifen.cubism.doc.model.interpolator.extendedInterpolation

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Instance
import com.telvifen.cubism.newModelWithKeyedMesh
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.gl.CanvasPictures
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.JComboBox

/**
 * The extended interpolation dialog on the selected keyed mesh: a curve chosen for the parameter
 * puts keyforms between its keys, undone as one; the model saved with it moves in a scene.
 */
class ExtendedInterpolationTest {

    /**
     * JUnit fills this with a fresh temporary folder for each test, and the saved model is written
     * there.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun aCurveAddsKeyformsBetweenTheKeys() {
        val (doc, mesh, angle) = newModelWithKeyedMesh()
        // the mesh lies 40 px further right at ParamAngleX 30
        onUi { mesh.keyforms[1].positions.let { p -> for (i in p.indices step 2) p[i] += 40f } }
        // The current value 0 is where CMD_KEYFORM_ADD puts the new key, so the original keys -30,
        // 0 and 30 are all present below.
        onUi { doc.modelSource.currentInstance!!.parameterSet[angle.guid]!!.value = 0f }
        EditorFixture.command("CMD_KEYFORM_ADD")

        val dialog = EditorFixture.clickItemForDialog("CMD_EXTENSION_INTERPOLATION")
        onUi {
            // the parameter, then the interpolation
            val (parameter, type) = find<JComboBox<*>>(dialog)
            parameter.selectedIndex = 0
            type.selectedItem = ExtendedInterpolationType.SNS_CURVE
            // The first push button is taken as the one that confirms the dialog.
            pushButtons(dialog).first().doClick()
        }
        val extension = mesh.findExtension<CExtendedInterpolationExtension>()!!
        // The extension keeps its own grid source. The angle's binding there is read, not the
        // mesh's own binding.
        val keys = extension.extendedKeyformGridSource!!.findKeyformBinding(angle.guid)!!.keys
        // More than the three original keys shows that the curve added keys between them.
        assertTrue(keys.size > 3, "$keys")
        // Filtering down to the original values checks that they survive, in order.
        assertEquals(listOf(-30f, 0f, 30f), keys.filter { it in listOf(-30f, 0f, 30f) })
        val file = File(dir, "model.cmo3")
        // onUi passes back saveDocument's result, which must be true.
        assertTrue(onUi { doc.saveDocument(file) })

        EditorFixture.command("CMD_UNDO")
        // One undo removes the whole extension, not only the added keys.
        assertNull(mesh.findExtension<CExtendedInterpolationExtension>())
        onUi { dialog.dispose() }

        // dropped on a scene, the mesh follows ParamAngleX keyed to 15 on its track, between its keys: 10 px from 0
        AnimationTestSupport.addScene()
        val track = AnimationTestSupport.dropModel(file)
        // Reads the canvas x of the mesh's first point in the scene's model instance. single()
        // fails if the scene holds any other model track.
        fun meshX() = onUi {
            val scene = (EditorFixture.appCtrl.currentViewContext as CEViewContext_SceneView).sceneInstance
            val model = scene.allTrackInstances.filterIsInstance<CMvTrack_Live2DModel_Instance>().single().model!!
            model.getObject(mesh.guid)!!.allPointRefEx.first().getPosOnCanvas().x
        }
        // The canvas is rendered before each read of the mesh position.
        CanvasPictures.canvasPixels()
        val atDefault = meshX()
        // Sets the first value of the track's ParamAngleX sequence to 15.
        onUi { ((track.keyParamEffect!!.attrList.first { it.id.idString == "Param__ParamAngleX" } as CMvAttrF).valueData as CMutableSequence).setDoubleValueAuto(0, 15.0) }
        CanvasPictures.canvasPixels()
        // The mesh is measured against its position at the default value, with a 0.5 px tolerance.
        assertEquals(10f, meshX() - atDefault, 0.5f)
        // Closes the animation views opened above.
        AnimationTestSupport.closeAnimations()
    }
}
