/*
 * Shows a development tree of the component hierarchy of every showing window. Each node is
 * labelled with the component's class, its name and the class of the owner that WidgetLookup finds
 * for it. The tree is built on construction and rebuilt from scratch each time Refresh is pressed.
 */
package com.telvifen.util.debug

import com.telvifen.ui.CSwingComponent
import com.telvifen.ui.WidgetLookup
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Window
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/**
 * 開発用: 表示中のウィンドウのコンポーネント階層 (と対応するウィジェット) をツリーで見る
 */
class CWidgetViewer {
    private val rootNode = DefaultMutableTreeNode("windows")
    private val tree = JTree(DefaultTreeModel(rootNode))
    private val panel = JPanel(BorderLayout())

    /** デバッグウィンドウのタブに置くウィジェット */
    val widget = CSwingComponent(panel)

    /**
     * The reload at the end fills the tree once, before anything is clicked.
     */
    init {
        val refresh = JButton("Refresh")
        refresh.addActionListener { reload() }
        panel.add(refresh, BorderLayout.NORTH)
        panel.add(JScrollPane(tree), BorderLayout.CENTER)
        reload()
    }

    /** 表示中のウィンドウからツリーを作り直す */
    fun reload() {
        // Cleared first, so a refresh does not add a second copy of each window.
        rootNode.removeAllChildren()
        for (window in Window.getWindows()) {
            // Windows that are hidden or disposed but still listed are left out.
            if (window.isShowing) rootNode.add(nodeOf(window))
        }
        (tree.model as DefaultTreeModel).reload()
    }

    private fun nodeOf(c: Component): DefaultMutableTreeNode {
        val owner = WidgetLookup.findOwner(c)
        // Example: a JButton named "ok" whose owner is a CButton is labelled JButton "ok"
        // [CButton].
        val label = c.javaClass.simpleName + (c.name?.let { " \"$it\"" } ?: "") +
            (owner?.let { "  [" + it.javaClass.simpleName + "]" } ?: "")
        val node = DefaultMutableTreeNode(label)
        // Recurses through every child container, so the node mirrors the whole subtree.
        if (c is Container) c.components.forEach { node.add(nodeOf(it)) }
        return node
    }
}
