package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.selectInParameterPalette
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.view.palette.parameter.editor.ParameterEditor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JCheckBox

/** Modeling > Invert Movement: the movement of the selection along the selected parameter turned round. */
class InvertMovementTest {

    @Test
    fun theKeyformAwayFromTheDefaultMovesTheOtherWayAsOneStep() {
        val doc = EditorFixture.newModel()
        val source = doc.modelSource
        val editMode = doc.currentEditMode as CModelingEditMode_Main
        val pack = EditorFixture.appCtrl.completePack
        command("CMD_ADD_BLANK_ART_MESH")
        val mesh = source.allArtMeshes.single()
        val angle = CParameterSource(CParameterId("ParamAngleX"), "Angle X", -30f, 30f, -30f)
        // the parameter with keys at -30 and 30 on the mesh, the one at 30 moved 100 to the right
        val moved = onUi {
            source.handler.addParameter(source.rootParameterGroup, angle)
            source.updateParamInstance()
            pack.updateParameter(true)
            val undo = editMode.beginEdit("bind")
            ParameterEditor(pack).bindKeyforms(angle, false, listOf(mesh), undo)
            editMode.endEdit()
            val binding = mesh.keyformGridSource.findKeyformBinding(angle.guid)!!
            val onGrid = mesh.keyformGridSource.keyformsOnGrid.single { it.accessKey.keyOf(angle.guid)!!.keyIndex == binding.keys.indexOf(30f) }
            (mesh.findKeyForm(onGrid.keyformKey) as CArtMeshForm).also { form ->
                for (i in form.positions.indices step 2) form.positions[i] += 100f
            }
        }
        val before = moved.positions.toList()
        // the user selects the parameter's row in the parameter palette
        selectInParameterPalette(angle)

        EditorFixture.chooseInCanvasMenu(ActionIds.commands.commandThirtyFour())
        val dialog = EditorFixture.awaitDialog()
        onUi {
            assertEquals(listOf(true, false), EditorFixture.find<JCheckBox>(dialog).map { it.isSelected })
            EditorFixture.pressOk(dialog)
        }
        onUi { }

        assertEquals(before.mapIndexed { i, v -> if (i % 2 == 0) v - 200f else v }, moved.positions.toList())
        command("CMD_UNDO")
        assertEquals(before, moved.positions.toList())
    }
}
