/*
 * Drives the project palette's tree with synthetic mouse input, as a user would. `rowOf` and
 * `imageGroupRow` expand every row and then locate the target. `menu` right-clicks that row, takes
 * the popup from `EditorFixture` and clicks the matching item. `answer` then fills in and confirms
 * the dialog the item opened, so each `menu` call for a dialog-opening item must be followed by
 * one `answer`. The first test checks the resource groups and the saved state against the reloaded
 * file. The second checks the selection and the image groups directly.
 */
package com.telvifen.cubism.view.palette.project

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.MeshDocs
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.CAnimation
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.res.CResourceGroup
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.view.CEDockWrapper
import com.telvifen.cubism.view.palette.project.projectTree.PJWrapper_ModelImageGroupWrapper
import com.telvifen.inspector.inspectorTree.TreeItem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.JButton
import javax.swing.JMenuItem
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.tree.TreeNode
import com.telvifen.ui.tree.TreeItem as UiTreeItem

/** The project palette: the context menus of its nodes on an animation file's resource groups and saving the file, and on a model's image groups. */
class ProjectPaletteTest {

    /**
     * JUnit gives each test a fresh directory; the `.can3` and `.cmo3` files the tests save and
     * reopen live there.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Looked up again on every read, on the UI thread; `single()` fails the test if the palette
     * holds no `JTree` or more than one.
     */
    private val tree: JTree get() = onUi { find<JTree>(appCtrl.mainFrameCtrl.paletteCtrl_project.widget.jComponent).single() }

    private fun rowOf(text: String): Int = onUi {
        var row = 0
        // `rowCount` is read again on each pass, so children revealed by expanding a row are
        // expanded in turn. For example, opening row 0 with three children raises the count by
        // three and the loop reaches them too.
        while (row < tree.rowCount) tree.expandRow(row++) // the user opens the nodes
        (0 until tree.rowCount).firstOrNull { tree.getPathForRow(it).lastPathComponent.toString().contains(text) }
                ?: error("no row $text in ${(0 until tree.rowCount).map { tree.getPathForRow(it).lastPathComponent }}")
    }

    /** The row of the model image group of [doc] (the models of other tests have groups of the same name). */
    private fun imageGroupRow(doc: CModelingDocument): Int = onUi {
        // Expands the whole tree the same way `rowOf` does, so the group's row exists before the
        // search.
        var row = 0
        while (row < tree.rowCount) tree.expandRow(row++)
        (0 until tree.rowCount).single {
            // Each row's node must be a `TreeNode`, or the cast throws. The wrapped item is
            // compared by identity with `doc`, and `single` fails if no row matches or if more
            // than one does.
            val item = UiTreeItem.fromNode<TreeItem>(tree.getPathForRow(it).lastPathComponent as TreeNode).value?.item
            item is PJWrapper_ModelImageGroupWrapper && item.doc === doc
        }
    }

    /** Right-clicks the row showing [text] and chooses [item] of its context menu (later, when it opens a dialog). */
    private fun menu(text: String, item: String) = menu(item) { rowOf(text) }

    /**
     * `row` is a lambda, so the row number is computed inside the UI-thread block, just before the
     * click.
     */
    private fun menu(item: String, row: () -> Int) {
        onUi {
            // The events land 5 pixels inside the row's bounds, so they hit that row and not its
            // neighbour.
            val bounds = tree.getRowBounds(row())
            // Both press and release are sent with the popup-trigger flag set, because Swing
            // platforms differ in which of the two opens a context menu.
            for (id in listOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) {
                tree.dispatchEvent(MouseEvent(tree, id, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
                        bounds.x + 5, bounds.y + 5, 1, true, MouseEvent.BUTTON3))
            }
        }
        // Fails the test at once if neither event opened a popup.
        val popup = checkNotNull(EditorFixture.popupMenu())
        // Exactly one item must carry the text; a typo or a duplicate label fails here, not later.
        val menuItem = onUi { popup.components.filterIsInstance<JMenuItem>().single { it.text == item } }
        // Queued rather than clicked in place, so a modal dialog opened by the item does not hold
        // this thread; the following `answer` call closes it.
        SwingUtilities.invokeLater { menuItem.doClick() }
    }

    /**
     * A null `text` leaves the dialog's fields alone, for confirmations such as Delete; the first
     * `JButton` found in the dialog is clicked to accept it.
     */
    private fun answer(text: String?) = EditorFixture.answer { dialog ->
        if (text != null) find<JTextField>(dialog).single().text = text
        find<JButton>(dialog).first().doClick()
    }

    @Test
    fun resourceGroupsAreAddedRenamedAndDeletedAndTheFileSaved() {
        AnimationTestSupport.closeAnimations() // another test's "walk" would take the rows
        val file = File(dir, "walk.can3")
        // One scene, "intro", is added before saving, so the file opened below holds a scene to
        // show in the tree.
        CAnimation("walk").run { addScene(CSceneSource(this, "intro"), -1); saveAnimation(file, false) }
        // The value of `appCtrl` is read and discarded; only its getter runs here, before the
        // UI-thread call that uses it.
        appCtrl
        onUi { appCtrl.command_open(file) }
        // Window > Project: the palette in front of those sharing its place
        EditorFixture.showPalette(CEDockWrapper.projectPaletteId)

        // Each menu step is answered in order. "faces" becomes "heads", and "spare" is added and
        // then deleted, so only "heads" should be left.
        menu("walk", "Add group")
        answer("faces")
        menu("faces", "Rename")
        answer("heads")
        menu("walk", "Add group")
        answer("spare")
        menu("spare", "Delete")
        answer(null)
        // After the edits, the file's node reads "walk *", which marks unsaved changes; the last
        // assertion checks the mark is gone.
        menu("walk *", "Save")
        // An empty UI-thread block, run after the queued Save click, so the click has finished
        // before the file is read back.
        onUi { }

        // Reads the file from disk, not the open document, and keeps only the resource groups
        // among the root's children.
        val groups = CAnimation.load(file, false, null).resourceManager.rootGroup.children.filterIsInstance<CResourceGroup>()
        assertEquals(listOf("heads"), groups.map { it.name })
        // saved: the file's node no longer marks it changed
        assertEquals("walk", onUi { tree.getPathForRow(rowOf("walk")).lastPathComponent.toString() })
    }

    @Test
    fun theMeshesOfAModelImageGroupAreSelectedAndItsImagesDeletedAsOneStep() {
        val file = File(dir, "face.cmo3")
        // A 400 by 300 model from the default template with one image mesh, "face", built on the
        // UI thread and saved for opening.
        onUi { CModelSource.createNew(CModelSource.defaultTemplate(), 400, 300).apply { MeshDocs.addImageMesh(this, "face", MeshDocs.disc()) }.saveModel(file) }
        onUi { appCtrl.command_open(file) }
        // The cast fails the test if the opened document is not a modeling document.
        val doc = onUi { appCtrl.currentDoc } as CModelingDocument
        val mesh = doc.modelSource.allArtMeshes.single()
        // Taken before the delete, so the undo can be checked against the same images in the same
        // order.
        val images = doc.modelSource.textureManager.modelImageGroups.flatMap { it.modelImages }
        // Starts from an empty selection, so the equality below shows the menu item did the
        // selecting.
        onUi { doc.selector.clearSelection() }
        EditorFixture.showPalette(CEDockWrapper.projectPaletteId)

        menu("Select art meshes") { imageGroupRow(doc) }
        // Lets the queued "Select art meshes" click run before the selection is read.
        onUi { }
        assertEquals(listOf(mesh), onUi { doc.selector.selectedObjects })

        menu("Delete model images") { imageGroupRow(doc) }
        EditorFixture.answer { dialog -> find<JButton>(dialog).first().doClick() } // yes
        assertTrue(doc.modelSource.textureManager.modelImageGroups.all { it.modelImages.isEmpty() })
        // One undo must restore every image of every group, which shows the delete was recorded as
        // a single step.
        command("CMD_UNDO")
        assertEquals(images, doc.modelSource.textureManager.modelImageGroups.flatMap { it.modelImages })
    }
}
