package com.telvifen.cubism.doc.model.morphTarget

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.press
import com.telvifen.cubism.addAngleParameters
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.selectInParameterPalette
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JTable

/**
 * A key on a morph target parameter makes a morph target of the selected mesh; applying the morph
 * targets bakes the current one into the mesh's keyforms, clearing takes them away, undo brings them back;
 * the constraints of its blend weight are edited in their own dialog.
 */
class MorphTargetTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own model, mesh and
     * parameters.
     */
    private val docAndMesh = newModelWithMesh()
    private val doc = docAndMesh.first
    private val mesh = docAndMesh.second
    private val parameters = addAngleParameters(doc, "ParamSmile", "ParamAngleX")
    private val smile = parameters[0]

    /** The mesh's morph target at 1 on the morph target parameter ParamSmile. */
    private val target = run {
        onUi {
            // A morph target parameter runs from 0 to 1 here.
            smile.paramType = CParameterSource.Type.MORPH_TARGET
            smile.minValue = 0f
            smile.maxValue = 1f
            // The parameter instances are rebuilt without resetting their current values.
            doc.modelSource.updateParamInstanceKeepValue()
        }
        // The parameter is selected in the palette, which the keyform added next is made on.
        selectInParameterPalette(smile)
        onUi { doc.modelSource.currentInstance!!.parameterSet[smile.guid]!!.value = 1f }
        EditorFixture.command("CMD_KEYFORM_ADD")
        mesh.keyformMorphTargetSet.morphTargets.single()
    }

    @Test
    fun aMorphTargetIsBakedIntoTheMeshThenCleared() {
        val value = doc.modelSource.currentInstance!!.parameterSet[smile.guid]!!
        assertEquals(1f, target.keyValue)

        val base = mesh.keyforms.first()
        val x = base.positions[0]
        onUi {
            (target.keyform as CArtMeshForm).positions[0] += 40f
            // The model instances are updated, so the apply sees the moved point.
            doc.modelSource.updateModelInstances()
        }
        EditorFixture.click("CMD_APPLY_MORPH_TARGETS")
        assertEquals(x + 40f, base.positions[0])
        // After the bake, the morph target parameter is back at 0.
        assertEquals(0f, value.value)

        EditorFixture.click("CMD_CLEAR_MORPH_TARGETS")
        assertEquals(0, mesh.keyformMorphTargetSet.morphTargets.size)
        EditorFixture.command("CMD_UNDO")
        // Undo brings back the cleared morph target.
        assertEquals(1, mesh.keyformMorphTargetSet.morphTargets.size)
    }

    @Test
    fun aConstraintIsAddedAndWeightedInItsDialogWhichFollowsTheSelection() {
        EditorFixture.click("CMD_MORPH_TARGET_CONSTRAINT")
        val dialog = EditorFixture.awaitDialog()
        val table = onUi { find<JTable>(dialog).single() }
        // The new constraint links ParamSmile to the other parameter, ParamAngleX.
        press(dialog, "+")
        val constraint = mesh.keyformMorphTargetSet.blendWeightConstraintSet.constraints.single()
        assertEquals(listOf(smile.guid, parameters[1].guid), listOf(constraint.morphTargetParameterGuid, constraint.constraintParameterGuid))

        // Row 0 is the new constraint, and column 4 holds its blend weight.
        onUi { table.setValueAt(0.5f, 0, 4) }
        assertEquals(0.5f, constraint.blendWeight)
        EditorFixture.command("CMD_UNDO")
        // Undo returns the blend weight to its starting 1.
        assertEquals(1f, mesh.keyformMorphTargetSet.blendWeightConstraintSet.constraints.single().blendWeight)

        // opened again on another selection, it shows that selection's constraints
        onUi { dialog.isVisible = false; (doc.currentEditMode as CModelingEditMode_Main).selector.clearSelection() }
        EditorFixture.click("CMD_MORPH_TARGET_CONSTRAINT")
        // With nothing selected, the table has no rows.
        assertEquals(0, onUi { table.rowCount })
        onUi { dialog.isVisible = false }
    }
}
