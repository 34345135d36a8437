/*
 * Shows the builder's widget library as a JTree built from controller.map, with nested CMap groups
 * as folder nodes and LibraryItem entries as leaves. A double click on an item leaf asks the main
 * frame to run an insert command for that item's class name.
 */
package com.telvifen.uibuilder.palette

import com.telvifen.type.CMap
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.uibuilder.UBMainFrameCtrl
import com.telvifen.uibuilder.context.BuilderController
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/**
 * ウィジェットライブラリパレット: the library items in their groups; a double click inserts the
 * item's widget into the selected container.
 */
class UBLibraryCtrl(private val frameCtrl: UBMainFrameCtrl, private val controller: BuilderController) : CXLoadable("UBLibrary.cx") {

    @CX
    lateinit var libraryPane: CBorderPane

    private val tree = JTree(DefaultTreeModel(DefaultMutableTreeNode()))

    init {
        tree.isRootVisible = false
        tree.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Only a double click acts, on the currently selected node; group nodes hold a
                // String, not a LibraryItem, so they are ignored. For className CButton the
                // command is CMD_INSERT(CButton).
                if (e.clickCount != 2) return
                val item = (tree.selectionPath?.lastPathComponent as? DefaultMutableTreeNode)?.userObject as? LibraryItem ?: return
                frameCtrl.performCommand("CMD_INSERT(" + item.className + ")")
            }
        })
    }

    override fun loadCX(): CWidget {
        val root = super.loadCX() as CWidget
        libraryPane.setCenter(CWidget().also { it.setJComponent(JScrollPane(tree)) })
        refresh()
        return root
    }

    /** Shows the library again. */
    fun refresh() {
        val root = node(controller.map)
        tree.model = DefaultTreeModel(root)
        // rowCount is read once before expanding, so rows that appear during the loop stay
        // collapsed.
        for (i in 0 until tree.rowCount) tree.expandRow(i)
    }

    private fun node(map: CMap): DefaultMutableTreeNode {
        val n = DefaultMutableTreeNode(map.name ?: "")
        // Values that are neither a CMap nor a LibraryItem get no node.
        for (v in map.values()) {
            when (v) {
                is CMap -> n.add(node(v))
                is LibraryItem -> n.add(DefaultMutableTreeNode(v))
            }
        }
        return n
    }
}
