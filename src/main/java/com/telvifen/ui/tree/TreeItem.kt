/*
 * Wraps a Swing DefaultMutableTreeNode whose user object is the item itself, so the tree's shape
 * lives in the nodes and items are recovered by casting userObject, as fromNode and getChild do.
 * Children are linked by adding their nodes, and traversal is built on collect, which fills a list
 * recursively in pre-order or post-order; the traversal iterator walks that list, while the child
 * iterator reads child indices live.
 */
package com.telvifen.ui.tree

import com.telvifen.type.CIcon
import java.awt.Color
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeNode

open class TreeItem<T> {
    var value: T? = null
    var icon: CIcon? = null
    var color: Color? = null
    var selected = false

    /**
     * Created once per item with this item as user object; every node-to-item lookup depends on
     * that link.
     */
    val node: DefaultMutableTreeNode = DefaultMutableTreeNode(this)
    private val properties = HashMap<Any, Any>()

    constructor()

    constructor(value: T) {
        this.value = value
    }

    /**
     * DefaultMutableTreeNode.add first detaches the child node from any previous parent, so this
     * moves an item rather than sharing it.
     */
    fun addChild(child: TreeItem<out T>) {
        node.add(child.node)
    }

    fun addChildren(vararg children: TreeItem<out T>) {
        for (child in children) {
            node.add(child.node)
        }
    }

    fun insertChild(index: Int, child: TreeItem<out T>) {
        node.insert(child.node, index)
    }

    fun clearChildren() {
        node.removeAllChildren()
    }

    /**
     * getChildAt throws for an index outside 0 until childCount; null comes back only when the
     * child node is not a DefaultMutableTreeNode or holds no TreeItem.
     */
    fun getChild(index: Int): TreeItem<T>? {
        val child = node.getChildAt(index)
        return (child as? DefaultMutableTreeNode)?.userObject as? TreeItem<T>
    }

    val childCount: Int
        get() = node.childCount

    fun getChildren(): List<TreeItem<T>> {
        val list = mutableListOf<TreeItem<T>>()
        for (i in 0 until node.childCount) {
            val child = node.getChildAt(i)
            // Unlike getChild, this cast is unchecked, so a foreign node here throws
            // ClassCastException.
            list.add((child as DefaultMutableTreeNode).userObject as TreeItem<T>)
        }
        return list
    }

    /**
     * Get all items of the subtree, this item included when includeThis is true.
     */
    fun getAllTreeItems(firstOrder: Boolean = true, includeThis: Boolean = true): ArrayList<TreeItem<T>> {
        val list = ArrayList<TreeItem<T>>()
        // Example: root A with children B and C gives A, B, C when firstOrder is true and B, C, A
        // otherwise; includeThis false drops only A.
        collect(list, this, firstOrder, includeThis)
        return list
    }

    override fun toString(): String {
        return value?.toString() ?: "<value is null>"
    }

    val isLeaf: Boolean
        get() = node.isLeaf

    /** 親のアイテム (null for a root) */
    val parent: TreeItem<T>?
        get() = node.parent?.let { fromNode(it) }

    @JvmName("parentItem")
    fun getParent(): TreeItem<T>? = parent

    fun countChildren(): Int {
        return node.childCount
    }

    // Iterator-based implementation
    class TraversalIterator<T>(
        private val item: TreeItem<T>,
        firstOrder: Boolean
    ) : Iterator<TreeItem<T>> {
        private val items: ArrayList<TreeItem<T>> = ArrayList()
        private var index = 0

        init {
            // The list is a snapshot taken at construction, so later tree changes are not seen,
            // and next past the end throws IndexOutOfBoundsException.
            collect(items, item, firstOrder, true)
        }

        override fun hasNext(): Boolean {
            return items.size > index
        }

        override fun next(): TreeItem<T> {
            return items[index++]
        }
    }

    fun iterator(firstOrder: Boolean): Iterator<TreeItem<T>> {
        return TraversalIterator(this, firstOrder)
    }

    fun traverseIterable(firstOrder: Boolean = true): Iterable<TreeItem<T>> {
        return TraversalIterable(this, firstOrder)
    }

    class TraversalIterable<T>(
        private val item: TreeItem<T>,
        private val firstOrder: Boolean
    ) : Iterable<TreeItem<T>> {
        override fun iterator(): Iterator<TreeItem<T>> {
            return item.iterator(firstOrder)
        }
    }

    class ChildIterator<T>(private val item: TreeItem<T>) : Iterator<TreeItem<T>> {
        private var index = 0

        override fun hasNext(): Boolean {
            // childCount is read on every call, so removing children during iteration ends it
            // early or skips items.
            return item.childCount > index
        }

        override fun next(): TreeItem<T> {
            return item.getChild(index++)!!
        }
    }

    fun getChildIterable(): Iterable<TreeItem<T>> {
        return ChildIterable(this)
    }

    class ChildIterable<T>(private val item: TreeItem<T>) : Iterable<TreeItem<T>> {
        override fun iterator(): Iterator<TreeItem<T>> {
            return ChildIterator(item)
        }
    }

    companion object {
        fun <T> fromNode(node: TreeNode): TreeItem<T> {
            return (node as DefaultMutableTreeNode).userObject as TreeItem<T>
        }

        /**
         * addThis affects only the starting item; descendants are always added, and a null child
         * is skipped together with its subtree.
         */
        fun <T> collect(list: ArrayList<TreeItem<T>>, item: TreeItem<T>, firstOrder: Boolean, addThis: Boolean) {
            if (addThis && firstOrder) {
                list.add(item)
            }

            val childCount = item.childCount
            for (i in 0 until childCount) {
                val child = item.getChild(i)
                if (child != null) {
                    collect(list, child, firstOrder, true)
                }
            }

            if (addThis && !firstOrder) {
                list.add(item)
            }
        }
    }

    /** The child items in order ([getChildren]). */
    @get:JvmName("childItems")
    val children: List<TreeItem<T>>
        get() = getChildren()
}
