/*
 * Checks that a newly created document shows in the outliner palette's tree, together with its
 * model source. It walks every node of the tree and resolves each item to its target object.
 */
package com.telvifen.cubism.view.palette.outliner

import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.newModel
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.ui.tree.TreeItem
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode

/** Job 129: the outliner palette's tree of the editor's objects follows the open documents. */
class OutlinerPaletteTest {

    /** The objects the outliner's tree shows, all levels. */
    private fun shownObjects(): List<Any?> = onUi {
        val tree = find<JTree>(appCtrl.mainFrameCtrl.paletteCtrl_outliner.widget.jComponent).single()
        val root = tree.model.root as DefaultMutableTreeNode
        // The depth-first walk covers every level; a node without a TreeItem gives null.
        root.depthFirstEnumeration().toList().map {
            ((it as DefaultMutableTreeNode).userObject as? TreeItem<*>)?.value?.let { v -> (v as InternalCtrl_OutlinerPalette.TreeItem).resolveTarget() }
        }
    }

    @Test
    fun aNewDocumentShowsInTheTreeWithItsModel() {
        val doc = newModel()
        // The empty onUi lets UI work queued by newModel run before the tree is read.
        onUi { }
        val shown = shownObjects()
        // Identity checks, so only the very same objects count, not merely equal ones.
        assertTrue(shown.any { it === doc }, "$shown")
        assertTrue(shown.any { it === doc.modelSource })
    }
}
