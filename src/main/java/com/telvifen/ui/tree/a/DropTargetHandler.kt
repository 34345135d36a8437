package com.telvifen.ui.tree.a

import com.telvifen.ui.tree.CTree
import com.telvifen.ui.tree.TreeItem

/**
 * Provide implements of Drop.
 *
 * @param <DropTargetTreeType> tree type
 */
open class DropTargetHandler<DropTargetTreeType>(private val dropTargetTree: CTree<DropTargetTreeType>) {
	/**
	 * Check if it is valid to drop.
	 *
	 * @param d    Transfer info
	 * @return true: the drop is valid.
	 */
	open fun isValidDrop(d: TransferInfo<DropTargetTreeType>): Boolean {
		// If the drop is from the same tree
		val draggedItems = d.getDraggedItems()
		// A null result means the data did not come as tree nodes, for example files or another
		// flavor, so external rules decide.
		if (draggedItems == null) {
			// Drop an image or tree here
			val ok = canDropOnTree(d)
			if (ok) {
				// The drop line is shown only when the drop is accepted; rejected drops leave the
				// location hidden.
				d.setShowDropLocation(true)
			}
			return ok
		} else {
			// Currently drop item is same as dragged item.
			val dropTo = d.getDropLocation().getTargetItem()

			// This only blocks dropping an item onto itself. Dropping a node into its own
			// descendant still reaches canDropItems, which must refuse it if needed.
			val sameItem = draggedItems.any { item ->
				item == dropTo
			}
			if (sameItem) {
				return false
			}

			val canDrop = canDropItems(draggedItems, d)
			if (canDrop) {
				d.setShowDropLocation(true)
			}
			return canDrop
		}
	}

	/**
	 * Override to configure.
	 *
	 * @param items drop items. They are from the tree which this handler owns.
	 * @param d     transfer info.
	 * @return true:Can drop items on the tree.
	 */
	open fun canDropItems(items: List<TreeItem<*>>, d: TransferInfo<DropTargetTreeType>): Boolean {
		return true
	}

	/**
	 * <pre>
	 * Override to configure.
	 * Return true if you can drop from external.
	 * It does not apply if you drop item in this tree.
	 * (canDropItems is called instead.)
	 * </pre>
	 *
	 * @return true:Drop from external tree or from filesystem.
	 */
	open fun canDropOnTree(d: TransferInfo<DropTargetTreeType>): Boolean {
		// External drops are refused unless a subclass overrides this.
		return false // Do not drop external node or image.
	}

	/**
	 * Execute drop.
	 *
	 * @param d transfer info
	 */
	open fun drop(d: TransferInfo<DropTargetTreeType>): Boolean {
		// Check if you can drop or not.
		val isValid = isValidDrop(d)
		// The check runs again at drop time because the location may have changed since the last
		// drag-over test.
		if (!isValid) {
			return false
		}

		val draggedItems = d.getDraggedItems()
		if (draggedItems == null) {
			// Drop image or tree from external.
			return dropOnTree(d)
		}

		// Drop items in the same tree.
		return dropItems(draggedItems, d)
	}

	/**
	 * Override to configure.
	 *
	 * @param items drop items. They are from the tree which this handler owns.
	 * @param d     transfer info.
	 * @return true:Drop items on the tree.
	 */
	open fun dropItems(items: List<TreeItem<*>>, d: TransferInfo<DropTargetTreeType>): Boolean {
		return true
	}

	/**
	 * Override to configure.
	 *
	 * @param d     transfer info.
	 * @return true:Drop external nodes or images on the tree.
	 */
	open fun dropOnTree(d: TransferInfo<DropTargetTreeType>): Boolean {
		return true
	}
}
