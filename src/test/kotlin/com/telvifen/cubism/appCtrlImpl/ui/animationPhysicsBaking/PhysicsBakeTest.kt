/*
 * Checks that baking physics writes the hair parameter's swing as keys. modelWithPhysics saves a
 * model whose physics setting feeds ParamAngleX into a two-vertex pendulum and drives ParamHair
 * from the second vertex's angle. The test drops that file into a new scene, keys the head from
 * -30 to 30 and back over frames 0 to 20, and runs the bake through its dialog. It then expects
 * more than two hair keys and a non-zero hair value somewhere in frames 0 to 20.
 */
package com.telvifen.cubism.appCtrlImpl.ui.animationPhysicsBaking

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.answer
import com.telvifen.cubism.EditorFixture.button
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController.CPhysicsSourceType
import com.telvifen.cubism.doc.gameData.physics.CPhysicsInput
import com.telvifen.cubism.doc.gameData.physics.CPhysicsOutput
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSource
import com.telvifen.cubism.doc.gameData.physics.CPhysicsVertex
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CPhysicsSettingsGuid
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.SwingUtilities

/** Animation > Scene > Bake physics: the swing a physics setting gives a parameter, written as its keys. */
class PhysicsBakeTest {

    @TempDir
    lateinit var dir: File

    /** A model whose hair (ParamHair) swings by physics when its head (ParamAngleX) turns. */
    private fun modelWithPhysics(): File {
        // A new source from the default template with a 400 by 300 canvas, built off the UI thread
        // and saved to a file, not opened as a document.
        val source = CModelSource.createNew(CModelSource.defaultTemplate(), 400, 300)
        val angle = CParameterSource(source.handler.createId(CParameterId("ParamAngleX")), "Angle X", -30f, 30f, 0f)
        source.handler.addParameter(source.rootParameterGroup, angle)
        val hair = CParameterSource(source.handler.createId(CParameterId("ParamHair")), "Hair", -1f, 1f, 0f)
        source.handler.addParameter(source.rootParameterGroup, hair)
        val setting = CPhysicsSettingsSource("Hair", CPhysicsSettingsGuid())
        // The head angle is the only input, mapped to X with weight 100.
        setting.inputs.add(CPhysicsInput().apply { this.source = angle.guid; type = CPhysicsSourceType.SRC_TO_X; weight = 100f })
        setting.vertices.add(CPhysicsVertex().apply { position = GVector2(0f, 0f) })
        // The second vertex hangs 10 units from the first; the output below reads this vertex.
        setting.vertices.add(CPhysicsVertex().apply { position = GVector2(0f, 10f); radius = 10f; mobility = 0.9f })
        // vertexIndex 1 is the second vertex added above, and its angle drives ParamHair.
        setting.outputs.add(CPhysicsOutput().apply { destination = hair.guid; vertexIndex = 1; type = CPhysicsSourceType.SRC_TO_G_ANGLE; weight = 100f })
        source.physicsSettingsSourceSet.add(setting)
        // check throws if saveModel returns false, so a failed save stops the test here.
        return File(dir, "hair.cmo3").also { check(source.saveModel(it)) }
    }

    @Test
    fun theSwingOfTheHairBecomesKeys() {
        EditorFixture.newModel()
        AnimationTestSupport.addScene()
        val track = AnimationTestSupport.dropModel(modelWithPhysics())
        // Key parameter attributes carry the parameter id prefixed with "Param__"; first throws if
        // none matches.
        fun attr(id: String) = track.keyParamEffect!!.attrList.first { it.id.idString == "Param__$id" } as CMvAttrF
        onUi {
            val head = attr("ParamAngleX").valueData as CMutableSequence
            // Keys at frames 0, 10 and 20 turn the head across its whole -30..30 range and back.
            head.setDoubleValueAuto(0, -30.0)
            head.setDoubleValueAuto(10, 30.0)
            head.setDoubleValueAuto(20, -30.0)
        }

        EditorFixture.clickItemForDialog("CMD_BAKE_PHYSICS")
        // OK bakes, then tells that the bake is done
        answer { SwingUtilities.invokeLater(button(it.rootPane, "OK")::doClick) }
        // The next dialog must pass isMessage; it is closed by dispose.
        answer(EditorFixture::isMessage) { it.dispose() }

        val hair = attr("ParamHair")
        assertTrue(hair.keyFrames.size > 2, "keys: ${hair.keyFrames.toList()}")
        // Samples frames 0 to 20 inclusive, 21 values; ParamHair defaults to 0, so any non-zero
        // value shows the bake moved it.
        val values = onUi { (0..20).map { hair.getDoubleValue(it) } }
        assertTrue(values.any { it != 0.0 }, "the hair swings: $values")
    }
}
