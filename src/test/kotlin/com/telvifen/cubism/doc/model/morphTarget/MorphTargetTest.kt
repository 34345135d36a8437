package com.telvifen.cubism.doc.model.morphTarget

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.addAngleParameters
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.selectInParameterPalette
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * A key on a morph target parameter makes a morph target of the selected mesh; applying the morph
 * targets bakes the current one into the mesh's keyforms, clearing takes them away, undo brings them back.
 */
class MorphTargetTest {

    @Test
    fun aMorphTargetIsBakedIntoTheMeshThenCleared() {
        val (doc, mesh) = newModelWithMesh()
        val (smile) = addAngleParameters(doc, "ParamSmile")
        onUi {
            smile.paramType = CParameterSource.Type.MORPH_TARGET
            smile.minValue = 0f
            smile.maxValue = 1f
            doc.modelSource.updateParamInstanceKeepValue()
        }
        selectInParameterPalette(smile)
        val value = doc.modelSource.currentInstance!!.parameterSet[smile.guid]!!
        onUi { value.value = 1f }
        EditorFixture.command("CMD_KEYFORM_ADD")
        val target = mesh.keyformMorphTargetSet.morphTargets.single()
        assertEquals(1f, target.keyValue)

        val base = mesh.keyforms.first()
        val x = base.positions[0]
        onUi {
            (target.keyform as CArtMeshForm).positions[0] += 40f
            doc.modelSource.updateModelInstances()
        }
        EditorFixture.command("CMD_APPLY_MORPH_TARGETS")
        assertEquals(x + 40f, base.positions[0])
        assertEquals(0f, value.value)

        EditorFixture.command("CMD_CLEAR_MORPH_TARGETS")
        assertEquals(0, mesh.keyformMorphTargetSet.morphTargets.size)
        EditorFixture.command("CMD_UNDO")
        assertEquals(1, mesh.keyformMorphTargetSet.morphTargets.size)
    }
}
