/*
 * Drives the inspector palette's own Swing controls on a mesh selected in the parts palette. It
 * covers the draw order ± menu, the clipping mask pick button, and the opacity and target deformer
 * controls. Each test waits 300 ms after selecting, because the inspector rebuilds a moment later.
 * Controls are found among the showing components by their text, tooltip or neighbouring label,
 * and the model source is checked, often after one undo as well.
 */
package com.telvifen.cubism.view.palette.inspector

import app.text.Messages
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.mousePress
import com.telvifen.cubism.EditorFixture.newModel
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.deformer.selectedWarp
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.selectInPartsPalette
import com.telvifen.type.CDeformerGuid
import com.telvifen.ui.control.JSlidableField
import unnamed.DeformerSelectable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Window
import javax.swing.AbstractButton
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel

/** The inspector palette shows the selected object and edits it (here its draw order, by the steps of its menu). */
class InspectorPaletteTest {

    /** The button labelled [text] showing in any window (waiting a moment for it to show). */
    private fun showingButton(text: String): AbstractButton {
        // Polls up to 40 times, 50 ms apart (about two seconds), across every window, since the
        // button may appear in any of them.
        repeat(40) {
            // Only a showing button counts, so hidden buttons with the same text are skipped; the
            // return leaves the function from inside the lambda.
            onUi { Window.getWindows().flatMap { find<AbstractButton>(it) }.firstOrNull { it.isShowing && it.text == text } }
                ?.let { return it }
            Thread.sleep(50)
        }
        // Fails the test if no such button showed in time.
        error("no button $text")
    }

    @Test
    fun theDrawOrderOfTheSelectedMeshStepsByTheInspectorsMenu() {
        val (doc, mesh) = newModelWithMesh()
        selectInPartsPalette(doc, mesh) // its row clicked: the inspector shows it
        Thread.sleep(300) // the inspector rebuilds a moment after the selection

        mousePress(onUi {
            val inspector = appCtrl.mainFrameCtrl.paletteCtrl_inspector.widget.jComponent
            // The parent of the Draw Order label holds that row's controls, so the ± button is
            // searched for only there.
            val row = find<JLabel>(inspector).first { it.text == "Draw Order" }.parent
            find<AbstractButton>(row).single { it.text == "±" }
        })
        // The -10 step appears only after ± is pressed, hence the wait.
        val minus10 = showingButton("-10")
        onUi { minus10.doClick() }
        // 1000 minus 10 gives 990.
        assertEquals(990, mesh.keyforms.single().drawOrder)

        command("CMD_UNDO")
        assertEquals(1000, mesh.keyforms.single().drawOrder)
    }

    @Test
    fun thePickButtonOfTheClippingMaskIdsSelectsTheMeshesThatMaskTheMesh() {
        val doc = newModel()
        command("CMD_ADD_BLANK_ART_MESH")
        command("CMD_ADD_BLANK_ART_MESH")
        val (mesh, mask) = doc.modelSource.allArtMeshes.toList()
        // The second mesh is made the first mesh's clipping mask directly in the source, before
        // the selection.
        onUi { mesh.clipGuidList.add(mask.guid) }
        selectInPartsPalette(doc, mesh)
        Thread.sleep(300) // the inspector rebuilds a moment after the selection

        val pick = onUi {
            val inspector = appCtrl.mainFrameCtrl.paletteCtrl_inspector.widget.jComponent
            // The pick button is found by its translated tooltip; single() fails if none or
            // several of them show.
            find<JButton>(inspector).single { it.isShowing && it.toolTipText == Messages.translate("CUB3-3389") }
        }
        onUi { pick.doClick() }
        // Picking replaces the selection with the masking mesh.
        assertEquals(listOf<Any>(mask), onUi { doc.editMode_modeling.selector.selectedObjects.toList() })
    }

    @Test
    fun theOpacityAndTargetDeformerShowAndEditTheMeshOfTheModelShown() {
        val (doc1, mesh1) = newModelWithMesh()
        // Each model gets a warp over its mesh through selectedWarp.
        val warp1 = selectedWarp(doc1, mesh1)
        // Model 1 gets 50 percent opacity so its value can be told apart from model 2's;
        // updateModelInstances pushes the source change out.
        onUi { mesh1.keyforms.forEach { it.opacity = 0.5f }; doc1.modelSource.updateModelInstances() }
        selectInPartsPalette(doc1, mesh1)
        Thread.sleep(300) // the inspector rebuilds a moment after the selection
        // A second model is made current; from here on the inspector must follow it.
        val (doc2, mesh2) = newModelWithMesh()
        val warp2 = selectedWarp(doc2, mesh2)
        selectInPartsPalette(doc2, mesh2)
        Thread.sleep(300)

        // The opacity field is the one next to the % label; 100 rather than 50 shows that it
        // belongs to model 2's mesh.
        val inspector = onUi { appCtrl.mainFrameCtrl.paletteCtrl_inspector.widget.jComponent }
        // the opacity shown is the second mesh's
        assertEquals(100.0, onUi { find<JSlidableField>(inspector).single { f -> f.isShowing && f.parent.components.any { (it as? JLabel)?.text == "%" } }.number })
        val combo = onUi { find<JComboBox<*>>(inspector).single { it.isShowing && it.getItemAt(0) is DeformerSelectable.DeformerItem } }
        // The combo lists the root deformer and then model 2's warp only, not model 1's.
        assertEquals(listOf(CDeformerGuid.root(), warp2.guid), onUi { (0 until combo.itemCount).map { (combo.getItemAt(it) as DeformerSelectable.DeformerItem).guid } })
        assertEquals(1, onUi { combo.selectedIndex })
        onUi { combo.selectedIndex = 0 } // "(none)" chosen
        // Choosing the root entry retargets model 2's mesh and leaves model 1's mesh alone.
        assertEquals(CDeformerGuid.root(), mesh2.targetDeformerGuid)
        assertEquals(warp1.guid, mesh1.targetDeformerGuid)

        // Undo restores model 2's link, and model 1 stays untouched.
        command("CMD_UNDO")
        assertEquals(warp2.guid, mesh2.targetDeformerGuid)
        assertEquals(warp1.guid, mesh1.targetDeformerGuid)
    }
}
