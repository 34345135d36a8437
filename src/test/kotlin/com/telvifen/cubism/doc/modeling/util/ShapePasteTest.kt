package com.telvifen.cubism.doc.modeling.util

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JCheckBox
import javax.swing.JSpinner
import javax.swing.SwingUtilities

/**
 * Edit > Copy Shape, Paste Shape, Blend Shape and the paste settings: the form of one mesh put
 * into another, as it is or mirrored, as one step.
 */
class ShapePasteTest {

    /** Mesh a with one corner moved in, mesh b as added; a is selected and its shape copied. */
    private inner class Meshes {
        val doc = EditorFixture.newModel()
        val editMode = doc.currentEditMode as CModelingEditMode_Main
        val a: CArtMeshForm
        val b: CArtMeshForm

        init {
            command("CMD_ADD_BLANK_ART_MESH")
            command("CMD_ADD_BLANK_ART_MESH")
            val (meshA, meshB) = doc.modelSource.allArtMeshes
            a = meshA.keyforms.single()
            b = meshB.keyforms.single()
            onUi {
                a.positions[0] = 300f
                // The keyform array is changed in place, so the instances are rebuilt before the
                // shape is copied from them.
                doc.modelSource.updateModelInstances()
                editMode.selector.clearSelection()
                editMode.selector.addSelected(meshA)
                // what Edit > Copy Shape does once its licence gate is passed
                editMode.copyShape()
                editMode.selector.clearSelection()
                editMode.selector.addSelected(meshB)
            }
        }
    }

    /**
     * Four points as x, y pairs, the form a blank art mesh gets when added.
     */
    private val asAdded = listOf(250f, 500f, 750f, 500f, 750f, 1500f, 250f, 1500f)

    @Test
    fun thePastedShapeReplacesTheFormOfTheSelectedMeshAsOneStep() {
        val m = Meshes()
        // without a licence Edit > Paste Shape is gated and changes nothing
        EditorFixture.click("CMD_PASTE_SHAPE")
        assertEquals(asAdded, m.b.positions.toList())

        onUi { m.editMode.pasteShape() }
        assertEquals(m.a.positions.toList(), m.b.positions.toList())
        command("CMD_UNDO")
        assertEquals(asAdded, m.b.positions.toList())
    }

    @Test
    fun blendingMovesTheFormByTheWeightSetInTheDialog() {
        val m = Meshes()
        // invokeLater, because blendShape opens a modal dialog and would block a call run through
        // onUi until the dialog closes.
        SwingUtilities.invokeLater { m.editMode.blendShape() }
        val dialog = EditorFixture.awaitDialog()
        onUi { EditorFixture.find<JSpinner>(dialog).single().value = 50f }
        // the canvas shows the blend while the dialog is open
        assertEquals(275f, m.b.positions[0])
        EditorFixture.press(dialog)
        // Drains the event queue so the dialog's OK has been handled before the form is read.
        onUi { }

        // Mesh a differs from b only in the first x (300 against 250), so a weight of 50 moves it
        // halfway: 250 + 0.5 * (300 - 250) = 275. The other seven values stay as added.
        assertEquals(listOf(275f) + asAdded.drop(1), m.b.positions.toList())
        command("CMD_UNDO")
        assertEquals(asAdded, m.b.positions.toList())
    }

    @Test
    fun withMirroringOnThePasteSettingsThePastedShapeIsMirroredAboutTheCanvasCentre() {
        val m = Meshes()
        onUi { ReflectSettings.execute(EditorFixture.appCtrl.completePack) }
        val dialog = EditorFixture.awaitDialog { it.title == "Paste Settings" }
        // the first tab is the art mesh's: after its "Points" box comes the box that mirrors positions
        val mirror = onUi { EditorFixture.find<JCheckBox>(dialog).filter { it.isShowing }[1] }
        onUi { mirror.doClick() }
        try {
            onUi { m.editMode.pasteShape() }
            // Each x becomes 1000 - x (centre 500) and y stays, with the point order kept: a's 300
            // gives 700 and 750 gives 250.
            assertEquals(listOf(700f, 500f, 250f, 500f, 250f, 1500f, 750f, 1500f), m.b.positions.toList())
        } finally {
            onUi {
                mirror.doClick()
                dialog.dispose()
            }
        }
    }
}
