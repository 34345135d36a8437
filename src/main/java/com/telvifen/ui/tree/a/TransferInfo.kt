package com.telvifen.ui.tree.a

import com.telvifen.ui.tree.TreeItem
import com.telvifen.ui.tree.treeItemFlavor
import javax.swing.JTree
import javax.swing.TransferHandler
import javax.swing.tree.DefaultMutableTreeNode

class TransferInfo<DropTargetTreeType>(val jTransferSupport: TransferHandler.TransferSupport) {

	/**
	 * Show the drop location by changing cursor.
	 *
	 * @param showDropLocation true:Show the drop location.
	 */
	fun setShowDropLocation(showDropLocation: Boolean) {
		jTransferSupport.setShowDropLocation(showDropLocation)
	}

	fun getDraggedNodes(): Array<DefaultMutableTreeNode>? {
		// get dragged nodes.
		if (!jTransferSupport.isDataFlavorSupported(treeItemFlavor)) {
			// Returns null when the flavor is absent, which callers read as an external drag.
			return null
		}
		try {
			val items = jTransferSupport.transferable.getTransferData(treeItemFlavor)
			return items as Array<DefaultMutableTreeNode>
		} catch (e: Exception) {
			// Any failure while reading the transfer data also counts as external, with no error
			// raised.
			return null
		}

	}

	/**
	 * Get dragged items.
	 *
	 * @return dragged items. If the drag is from external, null is returned.
	 */
	fun getDraggedItems(): List<TreeItem<*>>? {
		val nodes = getDraggedNodes() ?: return null
		val items = ArrayList<TreeItem<*>>()
		for (node in nodes) {
			val ti = node.userObject
			if (ti is TreeItem<*>) {
				// Nodes whose user object is not a TreeItem are skipped, so the list can be empty
				// while still being non-null.
				items.add(ti)
			}// for now it is tree node only
		}
		return items
	}

	/**
	 * @return information of drop location in the current tree.
	 */
	val dropLocation: DropLocationInfo<DropTargetTreeType>
		get() = getDropLocation()

	@Suppress("UNCHECKED_CAST")
	@JvmName("dropLocationValue")
	fun getDropLocation(): DropLocationInfo<DropTargetTreeType> {
		// This cast holds only during an actual drop on a JTree; when the support is not a drop it
		// has no drop location and this fails.
		val info = (jTransferSupport.dropLocation) as JTree.DropLocation
		return DropLocationInfo<DropTargetTreeType>(info)
	}
}
