package jp.lanlanex.util

import java.io.File
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

/**
 * JTree helpers: paths and nodes, expansion, and saving which rows are expanded.
 */
object TreeUtil {
    val instance get() = this

    /** The node a path ends at. */
    fun getNode(path: TreePath): Any? = path.lastPathComponent

    /** The path from the root to [node]. */
    fun getPath(node: DefaultMutableTreeNode): TreePath = TreePath(node.path)

    /** Opens the path's parents so it can be seen, and with [scroll] scrolls it into view. */
    fun showPath(tree: JTree, path: TreePath?, scroll: Boolean) {
        if (path == null) return
        // Only the parents are expanded. The path itself keeps its state, and expandPath also
        // opens the parents' own parents.
        path.parentPath?.let { tree.expandPath(it) }
        if (scroll) tree.scrollPathToVisible(path)
    }

    fun setExpandedState(tree: JTree, path: TreePath, expanded: Boolean) {
        if (expanded) tree.expandPath(path) else tree.collapsePath(path)
    }

    fun setExpanded(tree: JTree, path: TreePath, expanded: Boolean) = setExpandedState(tree, path, expanded)

    /**
     * Writes the expanded rows of the tree to [file], one per line, each as the node texts from
     * the root joined by tabs.
     */
    fun saveExpandState(tree: JTree, file: File) {
        val lines = ArrayList<String>()
        for (row in 0 until tree.rowCount) {
            val path = tree.getPathForRow(row)
            // Nodes under collapsed nodes are not rows, so only expanded nodes that can be reached
            // are saved.
            if (tree.isExpanded(path)) lines.add(textOf(path))
        }
        FileUtil.makeParentDirectory(file)
        // No line break follows the last line. A tree with nothing expanded writes an empty file.
        file.writeText(lines.joinToString("\n"), Charsets.UTF_8)
    }

    /** Expands the rows listed in [file] by [saveExpandState]; nothing happens without the file. */
    fun loadExpandState(tree: JTree, file: File) {
        if (!file.isFile) return
        // Matching is by text, so nodes whose paths read the same share one state.
        val expanded = file.readLines(Charsets.UTF_8).toHashSet()
        // Rows grow while expanding, so the row count is read again on every pass.
        var row = 0
        while (row < tree.rowCount) {
            val path = tree.getPathForRow(row)
            // Expanding inserts rows after this row, and the loop then visits them, so nested
            // expanded nodes are reached.
            if (textOf(path) in expanded) tree.expandPath(path)
            row++
        }
    }

    /**
     * Built from each node's toString, in order from the root.
     */
    private fun textOf(path: TreePath): String = path.path.joinToString("\t") { it.toString() }
}
