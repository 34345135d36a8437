package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.addAngleParameters
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.newModelWithKeyedMesh
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.selectInParameterPalette
import com.telvifen.cubism.view.palette.parameter.ui.ParameterPopupManager
import com.telvifen.cubism.view.palette.parameter.ui.SingleParameterRowWidget
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.SwingUtilities

/**
 * Keys of the selected mesh on the parameter selected in the palette: bound at both ends, a key
 * added at the current value and taken away again, each step undone in turn; and reversed from the
 * menu of the key popup.
 */
class KeyformTest {

    @Test
    fun keysAreBoundAddedAndRemovedAndUndoneInTurn() {
        val (doc, mesh) = newModelWithMesh()
        val (angle) = addAngleParameters(doc, "ParamAngleX")
        selectInParameterPalette(angle)
        fun keys() = mesh.keyformGridSource.findKeyformBinding(angle.guid)?.keys?.toList() to mesh.keyforms.size

        EditorFixture.command("CMD_BIND_KEYFORM")
        assertEquals(listOf(-30f, 30f) to 2, keys())
        onUi { doc.modelSource.currentInstance!!.parameterSet[angle.guid]!!.value = 10f }
        EditorFixture.command("CMD_KEYFORM_ADD")
        assertEquals(listOf(-30f, 10f, 30f) to 3, keys())
        EditorFixture.command("CMD_KEYFORM_REMOVE")
        assertEquals(listOf(-30f, 30f) to 2, keys())

        EditorFixture.command("CMD_UNDO")
        assertEquals(listOf(-30f, 10f, 30f) to 3, keys())
        EditorFixture.command("CMD_UNDO")
        EditorFixture.command("CMD_UNDO")
        assertEquals(null to 1, keys())
    }

    @Test
    fun reverseInTheKeyPopupsMenuSwapsTheEndsOfTheSelectedMeshOnly() {
        val (doc, mesh, angle) = newModelWithKeyedMesh()
        EditorFixture.command("CMD_ADD_BLANK_ART_MESH")
        val other = onUi { doc.modelSource.allArtMeshes.single { it !== mesh } }
        EditorFixture.command("CMD_BIND_KEYFORM")
        onUi { (doc.currentEditMode as CModelingEditMode_Main).selector.select(listOf(mesh)) }
        selectInParameterPalette(angle)
        fun formAt(m: CArtMeshSource, key: Float) = m.keyformGridSource.keyformsOnGrid
            .single { it.accessKey.keyOf(angle.guid)!!.value == key }.keyformKey
        val (right, otherRight) = formAt(mesh, 30f) to formAt(other, 30f)

        // a click on the row's bar shows the key popup; its caret shows the menu: select keys, reverse, …
        val menu = keyPopupMenu(angle)
        onUi { menu[1].doClick(); ParameterPopupManager.hide() }
        assertEquals(right, formAt(mesh, -30f))
        assertEquals(otherRight, formAt(other, 30f))

        EditorFixture.command("CMD_UNDO")
        assertEquals(right, formAt(mesh, 30f))
    }

    @Test
    fun aKeyValueChangedInTheKeyListOfTheKeyPopupsMenuMovesThatKey() {
        val (_, mesh, angle) = newModelWithKeyedMesh()
        val menu = keyPopupMenu(angle)
        val before = EditorFixture.openDialogs()
        // the third item of the menu lists the keys, each beside a cell to type its new value in
        SwingUtilities.invokeLater { EditorFixture.mousePress(menu[2]) }
        val dialog = EditorFixture.awaitDialog { it !in before }
        onUi { find<JTable>(dialog).single().setValueAt(20f, 1, 1) }
        EditorFixture.press(dialog)
        EditorFixture.awaitClosed(dialog)
        onUi { ParameterPopupManager.hide() }
        assertEquals(listOf(-30f, 20f), onUi { mesh.keyformGridSource.findKeyformBinding(angle.guid)!!.keys.toList() })
    }

    /** Clicks the bar of the row of [parameter] and points at the caret of the key popup: the items of its menu (the popup is left showing). */
    private fun keyPopupMenu(parameter: CParameterSource): List<AbstractButton> {
        val before = onUi { Window.getWindows().filter { it.isShowing }.toSet() }
        onUi {
            val palette = EditorFixture.appCtrl.mainFrameCtrl.paletteCtrl_param.getPalette()
            val box = (palette.allRows().single { it.isTarget(parameter) } as SingleParameterRowWidget).mainWidget.jComponent
            val bar = SwingUtilities.getDeepestComponentAt(box, box.width / 2, box.height / 2) as JComponent
            for (id in listOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) {
                bar.dispatchEvent(MouseEvent(bar, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, bar.width / 2, bar.height / 2, 1, false, MouseEvent.BUTTON1))
            }
        }
        onUi {
            val caret = find<AbstractButton>(Window.getWindows().single { it.isShowing && it !in before })[2]
            caret.dispatchEvent(MouseEvent(caret, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 2, 2, 0, false))
        }
        EditorFixture.await { EditorFixture.popupMenu() != null }
        return onUi { EditorFixture.popupMenu()!!.subElements.filterIsInstance<AbstractButton>() }
    }
}
