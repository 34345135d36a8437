package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.selectInParameterPalette
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.ui.guide.CGuide_Modeling
import com.telvifen.cubism.doc.modeling.ui.guide.GuideHelper
import com.telvifen.cubism.view.palette.parameter.editor.ParameterEditor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JComboBox
import javax.swing.JRadioButton

/** Modeling > Invert Movement: the movement of the selection along the selected parameter mirrored across an axis. */
class InvertMovementTest {

    /**
     * A new model with a blank mesh bound to a parameter with keys at -30 and 30, the points of its
     * keyform at 30 moved 100 to the right (with [leftHalf], those left of its middle only); returns
     * the mesh and that keyform.
     */
    private fun movedMesh(leftHalf: Boolean): Pair<CArtMeshSource, CArtMeshForm> {
        val doc = EditorFixture.newModel()
        val source = doc.modelSource
        val editMode = doc.currentEditMode as CModelingEditMode_Main
        val pack = EditorFixture.appCtrl.completePack
        command("CMD_ADD_BLANK_ART_MESH")
        val mesh = source.allArtMeshes.single()
        val angle = CParameterSource(CParameterId("ParamAngleX"), "Angle X", -30f, 30f, -30f)
        val moved = onUi {
            source.handler.addParameter(source.rootParameterGroup, angle)
            // The instance and the pack are updated so the new parameter is known before binding.
            source.updateParamInstance()
            pack.updateParameter(true)
            // The binding is its own edit, so the single undo in the test takes back only the
            // inversion.
            val undo = editMode.beginEdit("bind")
            ParameterEditor(pack).bindKeyforms(angle, false, listOf(mesh), undo)
            editMode.endEdit()
            val binding = mesh.keyformGridSource.findKeyformBinding(angle.guid)!!
            // The keyform whose key index on this parameter is the index of 30 among the binding's
            // keys.
            val onGrid = mesh.keyformGridSource.keyformsOnGrid.single { it.accessKey.keyOf(angle.guid)!!.keyIndex == binding.keys.indexOf(30f) }
            (mesh.findKeyForm(onGrid.keyformKey) as CArtMeshForm).also { form ->
                val middle = middle(mesh)
                // Positions are interleaved x, y, so stepping by 2 moves only x. With leftHalf,
                // only points left of the middle move.
                for (i in form.positions.indices step 2) if (!leftHalf || form.positions[i] < middle) form.positions[i] += 100f
            }
        }
        // the user selects the parameter's row in the parameter palette
        selectInParameterPalette(angle)
        return mesh to moved
    }

    /** The x of the middle of [mesh]. */
    private fun middle(mesh: CArtMeshSource): Float = mesh.getDefaultKeyForm().allPointRef.map { it.pos.x }.let { (it.min() + it.max()) / 2 }

    /** Opens the dialog and picks the axis: the radio button [axis] (0 model centre, 1 guide, 2 rotation deformer) and horizontal. */
    private fun invert(axis: Int) {
        EditorFixture.chooseInCanvasMenu(ActionIds.commands.invertMovement())
        val dialog = EditorFixture.awaitDialog()
        onUi {
            val radios = EditorFixture.find<JRadioButton>(dialog)
            // radios[0] is the horizontal choice. The axis radios follow at indices 2 to 4.
            radios[0].doClick()
            radios[2 + axis].doClick()
            // Takes the first item of every non-empty combo box, so each choice has a value.
            EditorFixture.find<JComboBox<*>>(dialog).forEach { if (it.itemCount > 0) it.selectedIndex = 0 }
            EditorFixture.pressOk(dialog)
        }
        // Lets the inversion queued by OK run before positions are read.
        onUi { }
    }

    @Test
    fun theKeyformAwayFromTheDefaultMovesTheOtherWayAsOneStep() {
        val (_, moved) = movedMesh(leftHalf = false)
        val before = moved.positions.toList()

        invert(0)
        // The points moved +100 from the default and now move -100, a change of 200 in x. For
        // example, 110 with a default of 10 becomes -90. y is unchanged.
        assertEquals(before.mapIndexed { i, v -> if (i % 2 == 0) v - 200f else v }, moved.positions.toList())
        command("CMD_UNDO")
        assertEquals(before, moved.positions.toList())
    }

    @Test
    fun acrossAGuideEachPointTakesTheMirroredMovementOfThePointAtItsMirrorImage() {
        val (mesh, moved) = movedMesh(leftHalf = true)
        val middle = middle(mesh)
        val before = moved.positions.toList()

        // without a rotation deformer in the model there is no axis to take: nothing is done
        invert(2)
        // The message that there is no rotation deformer is dismissed.
        EditorFixture.answer { EditorFixture.pressOk(it) }
        assertEquals(before, moved.positions.toList())

        // the left half, which moved, is back; the right half moves as the left did, mirrored
        onUi { GuideHelper.addGuide(EditorFixture.appCtrl.completePack, CGuide_Modeling.GuideType.VERTICAL, middle, null) }
        invert(1)
        val base = mesh.getDefaultKeyForm().allPointRef.map { it.pos.x }
        // Points right of the middle take the mirrored -100, and points left of it are back at the
        // default. The tolerance is 0.01.
        for ((x, now) in base.zip(moved.positions.filterIndexed { i, _ -> i % 2 == 0 })) assertEquals(if (x > middle) x - 100f else x, now, 0.01f)
    }
}
