package com.telvifen.ui.tree.a

import com.telvifen.ui.tree.TreeItem
import com.telvifen.ui.tree.impl.TreeItemLookup
import javax.swing.JTree

class DropLocationInfo<DropTargetTreeType>(private val jdropLocation: JTree.DropLocation) {

	/**
	 * Get where drop target exists in children list of the node.
	 *
	 * @return child index. -1 is returned if the drop point is on the node instead of the middle of nodes.
	 */
	fun getChildIndex(): Int {
		return jdropLocation.childIndex
	}

	/**
	 * Check whether the targets is whole of a node not under a node.
	 *
	 * @return true: drop target nodes is whole.
	 */
	fun isDropOnNode(): Boolean {
		// Swing uses -1 for a drop onto the node itself; any value of 0 or more is an insert
		// position between children.
		return jdropLocation.childIndex == -1
	}

	/**
	 * Get item under the drop location.
	 *
	 * @return drop target item.
	 */
	val targetItem: TreeItem<DropTargetTreeType>?
		get() = getTargetItem()

	@JvmName("targetItemValue")
	fun getTargetItem(): TreeItem<DropTargetTreeType>? {
		val path = jdropLocation.path
		return if (path != null) {
			// A null path means the pointer is not over any row, and then the result is null.
			TreeItemLookup.itemFromPath<DropTargetTreeType>(path)
		} else null
	}

	/** The item the drop goes into: the node dropped on, or the node whose children the drop falls between. */
	fun getParentNode(): TreeItem<DropTargetTreeType>? = getTargetItem()

	/** Whether the drop falls before the first child. */
	fun isAtHead(): Boolean = jdropLocation.childIndex == 0

	/** The child index the drop falls at; -1 for a drop on the node itself ([getChildIndex]). */
	fun getIndex(): Int = getChildIndex()
}
