/*
 * Every test starts from a mesh keyed on one added angle parameter; the init block selects that
 * parameter and binds it to the mesh. One test binds the parameter to a second blank mesh and
 * expects the same keys. The other marks the keyform at one key, reverses the parameter through
 * the pick dialog, and checks the keyforms swap places, then undoes.
 */
package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.addAngleParameters
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.selectInParameterPalette
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JTable

/**
 * The parameter selected in the palette bound to the selected mesh with the keys it has elsewhere
 * in the model; and the keys of parameters picked in a list reversed across the model.
 */
class BindParameterTest {

    private val docAndMesh = newModelWithMesh()
    private val doc = docAndMesh.first
    private val keyed = docAndMesh.second
    /**
     * single() holds because exactly one parameter is added, under that name.
     */
    private val angle = addAngleParameters(doc, "ParamAngleX").single()

    init {
        selectInParameterPalette(angle)
        // The binding keys the mesh on the parameter; the tests below expect the keys -30 and 30.
        EditorFixture.command("CMD_BIND_KEYFORM")
    }

    @Test
    fun theSelectedMeshTakesTheKeysTheParameterHasInTheModel() {
        EditorFixture.command("CMD_ADD_BLANK_ART_MESH")
        val other = onUi { doc.modelSource.allArtMeshes.single { it !== keyed } }
        // Only the new mesh is selected, so the binding goes to it alone.
        onUi { (doc.currentEditMode as CModelingEditMode_Main).selector.select(listOf(other)) }

        EditorFixture.click("CMD_BIND_PARAMETER")
        // The new mesh takes the keys the parameter already has on the first mesh.
        assertEquals(listOf(-30f, 30f), other.keyformGridSource.findKeyformBinding(angle.guid)!!.keys.toList())
    }

    @Test
    fun thePickedParameterHasItsKeyformsReversed() {
        // Finds the grid point whose key on the angle equals key, then the mesh keyform it maps
        // to; single() fails on no match or on several.
        fun formAt(key: Float) = keyed.keyformGridSource.keyformsOnGrid
            .single { it.accessKey.keyOf(angle.guid)!!.value == key }.let { g -> keyed.keyforms.single { it.guid == g.keyformKey } }
        val right = formAt(30f)
        // Shifting the first x by 100 marks this keyform so it can be followed through the
        // reversal.
        onUi { right.positions[0] += 100f }

        val dialog = EditorFixture.clickItemForDialog("CMD_PICK_PARAMETERS")
        onUi {
            // Ticks row 0, column 0 of the dialog's table, then presses the first push button.
            find<JTable>(dialog).single().setValueAt(true, 0, 0)
            pushButtons(dialog).first().doClick()
        }
        onUi { }
        // After the reversal, the keyform that was at 30 sits at -30.
        assertEquals(right.guid, formAt(-30f).guid)

        EditorFixture.command("CMD_UNDO")
        // Undo puts the keyform back at 30.
        assertEquals(right.guid, formAt(30f).guid)
    }
}
