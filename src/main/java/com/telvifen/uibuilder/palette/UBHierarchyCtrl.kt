/*
 * Mirrors the document's widget tree in a JTree and keeps its selection in step with docView both
 * ways. refresh rebuilds the model from controller.document.content and selects the nodes of
 * docView's selected widgets. The selection listener copies the user's choices back to docView and
 * asks the controller to update the layout and repaint.
 */
package com.telvifen.uibuilder.palette

import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.uibuilder.UiBuilder
import com.telvifen.uibuilder.context.BuilderController
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

/**
 * ウィジェット階層パレット: the widgets of the document as a tree; selecting nodes selects the
 * widgets.
 */
class UBHierarchyCtrl(private val controller: BuilderController) : CXLoadable("UBHierarchy.cx"), UiBuilder.Panel {

    @CX
    lateinit var hierarchyPane: CBorderPane

    private val tree = JTree(DefaultTreeModel(DefaultMutableTreeNode()))

    /**
     * True while refresh replaces the model and selection, so the listener ignores the selection
     * events that refresh itself causes.
     */
    private var updating = false

    init {
        tree.addTreeSelectionListener {
            if (updating) return@addTreeSelectionListener
            val docView = controller.docView
            docView.clearSelection()
            // selectionPaths is null when nothing is selected; orEmpty then leaves docView
            // cleared.
            for (path in tree.selectionPaths.orEmpty()) {
                ((path.lastPathComponent as DefaultMutableTreeNode).userObject as? WidgetNode)?.let { docView.select(it.widget) }
            }
            controller.updateLayout()
            controller.repaint()
        }
    }

    /** A widget in the tree, shown by its class and name. */
    private class WidgetNode(val widget: CWidget) {
        /**
         * For example, a CBorderPane named main shows as CBorderPane : main, and one without a
         * name shows only its class name.
         */
        override fun toString(): String = widget.javaClass.simpleName + (widget.name?.let { " : $it" } ?: "")
    }

    override fun loadCX(): CWidget {
        val root = super.loadCX() as CWidget
        hierarchyPane.setCenter(CWidget().also { it.setJComponent(JScrollPane(tree)) })
        refresh()
        return root
    }

    /** Shows the widgets of the document (and the selection) again. */
    override fun refresh() {
        updating = true
        try {
            val root = node(controller.document.content)
            tree.model = DefaultTreeModel(root)
            // The range takes rowCount once, before expanding, so only the rows present at that
            // moment are expanded.
            for (i in 0 until tree.rowCount) tree.expandRow(i)
            val selected = controller.docView.selectedWidgets
            val paths = ArrayList<TreePath>()
            // The walk visits every node, so each selected widget found anywhere in the tree gets
            // its path selected.
            root.depthFirstEnumeration().asSequence().forEach { n ->
                n as DefaultMutableTreeNode
                if ((n.userObject as? WidgetNode)?.widget in selected) paths.add(TreePath(n.path))
            }
            tree.selectionPaths = paths.toTypedArray()
        } finally {
            updating = false
        }
    }

    private fun node(widget: CWidget): DefaultMutableTreeNode {
        val n = DefaultMutableTreeNode(WidgetNode(widget))
        if (widget is CContainer) for (child in widget.children) n.add(node(child))
        return n
    }
}
