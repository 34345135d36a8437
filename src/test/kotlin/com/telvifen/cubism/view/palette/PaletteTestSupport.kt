package com.telvifen.cubism.view.palette

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.view.palette.parts.CPartsTreeTable.PartsTreeNode
import java.awt.Component
import java.awt.Container
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.SwingUtilities

/** What the palette tests share: the main edit mode, a selection made as the canvas makes it, and Swing lookups. */
object PaletteTestSupport {

    val mainFrame get() = EditorFixture.appCtrl.mainFrameCtrl

    fun mode(doc: CModelingDocument): CModelingEditMode_Main = doc.currentEditMode as CModelingEditMode_Main

    /** Selects [objects] by their rows in the parts palette, as clicks on the rows do (the inspector follows). */
    fun select(doc: CModelingDocument, vararg objects: ACParameterControllableSource) = onUi {
        check(EditorFixture.appCtrl.currentDoc === doc)
        val palette = mainFrame.paletteCtrl_parts.viewCtrl().getView()
        palette.refresh()
        val view = checkNotNull(palette.treeTableView)
        view.selectBySelectedParts(objects.map { view.pathOf(it.guid)!!.lastPathComponent as PartsTreeNode }, true)
    }

    /** File > New, then one blank art mesh (Add Blank Art Mesh), selected. */
    fun newModelWithMesh(): Pair<CModelingDocument, CArtMeshSource> {
        val doc = EditorFixture.newModel()
        EditorFixture.command("CMD_ADD_BLANK_ART_MESH")
        val mesh = doc.modelSource.allArtMeshes.single()
        select(doc, mesh)
        return doc to mesh
    }

    /** Sends [cmd], which opens a modal dialog, and returns that dialog (not one that was showing already). */
    fun dialogOf(cmd: String): JDialog {
        val before = EditorFixture.openDialogs().toSet()
        EditorFixture.commandLater(cmd)
        return EditorFixture.awaitDialog { it !in before }
    }

    /** The components of class [type] under [root], in the order they are laid out. */
    fun <T : Component> components(root: Component, type: Class<T>): List<T> {
        val found = ArrayList<T>()
        fun walk(c: Component) {
            if (type.isInstance(c)) found.add(type.cast(c))
            if (c is Container) c.components.forEach { walk(it) }
        }
        walk(root)
        return found
    }

    /** Presses the button labelled [text] under [root]. */
    fun press(root: Component, text: String) = onUi {
        components(root, AbstractButton::class.java).first { it.text == text }.doClick()
    }

    /** A left mouse press on [c], for the controls that act on the press itself rather than on a click. */
    fun mousePress(c: Component) = onUi {
        c.dispatchEvent(MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 4, 4, 1, false, MouseEvent.BUTTON1))
    }

    /** Presses the button labelled [text] under [root] without waiting, for a button that opens a modal dialog. */
    fun pressLater(root: Component, text: String) {
        val button = onUi { components(root, AbstractButton::class.java).first { it.text == text } }
        SwingUtilities.invokeLater { button.doClick() }
    }
}
