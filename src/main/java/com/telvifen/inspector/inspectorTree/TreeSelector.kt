/*
 * Base for selectors that hold a tree plus selection state and pick its nodes by predicate.
 * selectMatching wraps each tree item in a NodeInfo giving its root-first path, then selects,
 * expands and scrolls to the matches. Subclasses supply update, and a shared no-op instance serves
 * as the empty selector.
 */
package com.telvifen.inspector.inspectorTree

import app.text.Messages
import com.telvifen.ui.tree.CTree
import com.telvifen.ui.tree.TreeNode
import com.telvifen.util.DebugUtil
import com.telvifen.util.UUOption
import java.util.Stack

abstract class TreeSelector {

    /**
     * Starts enabled only in developer mode.
     */
    var enabled: Boolean=DebugUtil.getDeveloperMode()

    var pathStack: Stack<Any>? =null

    var current: Any? =null

    var items: List<Any> =listOf()

    var accessibleNodes: List<ICTreeAccessible> =listOf()

    var tree: CTree<TreeItem>? =null

    abstract fun update()

    /** The application context the selection is made in (set by the tree's owner). */
    private var completePack: Any? = null

    fun setCompletePack(pack: Any?) {
        completePack = pack
    }

    fun getCompletePack(): Any? = completePack


    /**
     * Does nothing when tree is null, and prints any thrown error instead of passing it on. With
     * no match it only shows a message. Otherwise the old selection is cleared, each match is
     * added and expanded, and the view scrolls to the first match.
     */
    fun selectMatching(function: (NodeInfo)->Boolean) {
        try {
            tree?.let { currentTree ->
                currentTree.root
                    .getAllTreeItems()
                    .toList()
                    .filter { function(NodeInfo(this, it)) }
                    .let {
                        if (it.isEmpty()) { //no matching node
                            UUOption.showInformationOnFrame(Messages.translate("CUB3-1588"))
                        } else {
                            tree!!.clearSelection()
                            it.forEach { node ->
                                tree!!.addSelected(node)
                                tree!!.setExpanded(node, true)
                            }
                            tree!!.scrollTo(it[0])
                        }
                    }

            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }


    class NodeInfo(private val selector: TreeSelector, private val node: TreeNode<com.telvifen.inspector.inspectorTree.TreeItem>) {

        private val value:com.telvifen.inspector.inspectorTree.TreeItem? =node.value

        val accessible:ICTreeAccessible? = this.value?.item as? ICTreeAccessible

        private val nodes: ArrayList<TreeNode<com.telvifen.inspector.inspectorTree.TreeItem>> =arrayListOf()

        val accessiblePath: ArrayList<ICTreeAccessible> =arrayListOf()

        /**
         * Climbs parent links up to the root, then reverses both lists so they run root-first. For
         * a path of root, A, B, nodes becomes [root, A, B], and accessiblePath keeps only the
         * entries whose item is ICTreeAccessible.
         */
        init {
            var node: TreeNode<com.telvifen.inspector.inspectorTree.TreeItem>? =node
            while (node != null) {
                this.nodes.add(node)
                (node.value?.item as? ICTreeAccessible)?.let { accessible ->
                    this.accessiblePath.add(accessible)
                }
                node = node.parent
            }
            this.nodes.reverse()
            this.accessiblePath.reverse()
        }
    }



    companion object {
        private val EMPTY: TreeSelector =
            object : TreeSelector() {
                override fun update() {
                }
            }

        /** [getEmpty] */
        val empty: TreeSelector
            /**
             * Renamed on the JVM because the default getter name getEmpty would clash with the
             * getEmpty function; both return the same EMPTY instance.
             */
            @JvmName("emptyValue") get() = EMPTY

        fun getEmpty(): TreeSelector {
            return EMPTY
        }
    }
}
