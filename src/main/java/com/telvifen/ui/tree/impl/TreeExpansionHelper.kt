/*
 * Saves and restores which nodes of a JTree are expanded. Each node is keyed by a path string
 * built from the user objects along the way down from the root. captureState walks the
 * DefaultMutableTreeNode model from the root and records every node that has children as open or
 * closed in a new ValueStore, descending only into expanded nodes. applyState walks the same way
 * and expands or collapses nodes to match a store. setExpanded and isExpanded are the shared rules
 * for reading and writing one key, with openedValue as the marker for open.
 */
package com.telvifen.ui.tree.impl

import java.util.HashMap

import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

import com.telvifen.ui.tree.TreeItem

import jp.lanlanex.util.TreeUtil

/**
 * JTreeの展開状態の保存/読み込みを提供する。
 */
object TreeExpansionHelper {

    /** ツリーと開閉状態をマップで連動する。 */
    private var ds_tree_exp: HashMap<JTree,ValueStore> = HashMap()

    /** オープン状態値テキスト。 */
    private var openedValue: Any = "OPEN"

    private var opened: String = "o"

    private var closed: String = "x"

    private var pathSep: String = "//"

    /**
     * 開いた時の値を取得する。
     */
    fun getOpenValue(): Any {
        return openedValue
    }

    /**
     * ツリーに展開状態をセットする。
     */
    fun applyState(tree: JTree, vstore: ValueStore) {
        // The model root must be a DefaultMutableTreeNode or this cast throws. The root itself
        // gets no key, so its children start from an empty path.
        val node: DefaultMutableTreeNode = tree.getModel().getRoot() as DefaultMutableTreeNode
        applyNode(tree, node, "", vstore)
    }

    /**
     * ツリーの展開状態を取得する。
     */
    fun captureState(tree: JTree): ValueStore {
        val vstore = ValueStore()
        val node: DefaultMutableTreeNode = tree.getModel().getRoot() as DefaultMutableTreeNode
        captureNode(tree, node, "", vstore)
        return vstore
    }

    /**
     * Keys are the parent path plus "//" plus the user object's text. For example, a root child
     * "A" holding "B" gives the keys "//A" and "//A//B". A key absent from the store counts as
     * collapsed, so nodes that did not exist at capture time end up collapsed.
     */
    private fun applyNode(
        tree: JTree,
        parent: DefaultMutableTreeNode,
        path: String,
        vstore: ValueStore
    ) {
        for (i in 0..<parent.getChildCount()) {
            val child = parent.getChildAt(i) as DefaultMutableTreeNode
            val text = child.getUserObject()
            // A child with a null user object is skipped together with its whole subtree.
            if (text != null) {
                if (child.getChildCount() > 0) {

                    // 子がある時だけ場合だけ対応
                    val subPath = path + pathSep + text
                    // The tree is only told to change state when its current expansion differs
                    // from the stored one.
                    val v_expanded = isExpanded(vstore, subPath)
                    val cpath = TreePath(child.getPath())

                    // =展開状態が違っている時=
                    if (tree.isExpanded(cpath) != v_expanded) {

                        // 状態を発行
                        TreeUtil.setExpandedState(tree, cpath, v_expanded)
                    }
                    // Recursion follows only nodes that end up expanded, so descendants of a
                    // collapsed node keep whatever state they had.
                    if (v_expanded) {
                        applyNode(tree, child, subPath, vstore)
                    }
                }
            }
        }
    }

    private fun captureNode(
        tree: JTree,
        parent: DefaultMutableTreeNode,
        path: String,
        vstore: ValueStore
    ) {
        for (i in 0..<parent.getChildCount()) {
            val child = parent.getChildAt(i) as DefaultMutableTreeNode
            val o = child.getUserObject()
            if (o is TreeItem<*>) {
            }
            if (child.getChildCount() > 0) {

                // 子がある時だけ場合だけ対応
                val subPath = path + pathSep + o
                val expanded = tree.isExpanded(TreePath(child.getPath()))
                setExpanded(vstore, subPath, expanded)
                // Nothing is recorded below a collapsed node, so on apply those descendants read
                // as collapsed.
                if (expanded) {
                    captureNode(tree, child, subPath, vstore)
                }
            }
        }
    }

    /**
     * キー値に対応する展開状態を設定する。
     */
    fun setExpanded(vstore: ValueStore, key: String, b_expanded: Boolean) {
        // A collapsed node is stored as null rather than removed; isExpanded treats null and
        // absent keys alike.
        vstore.getValues().put(key, if (b_expanded) openedValue else null)
    }

    /**
     * キー値に対応するオープン状態を取得する。
     */
    fun isExpanded(vstore: ValueStore, key: String): Boolean {
        val v = vstore.getValues().get(key)
        return v != null
    }
}
