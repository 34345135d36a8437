package com.telvifen.ui.tree.a

import com.telvifen.ui.tree.CTree
import com.telvifen.ui.tree.DropAction
import com.telvifen.ui.tree.TreeItem
import com.telvifen.ui.tree.impl.TreeSelections
import java.awt.datatransfer.Transferable

/**
 * Provide implements of drag.
 *
 * @param T item value type in tree
 */
open class DragSourceHandler<T>(private val dragSourceTree: CTree<T>) {

	/**
	 * Create Transferable from tree.
	 *
	 * @return Transferable object.
	 */
	open fun createTransferable(tree: CTree<T>): Transferable? {
		// The default puts the tree's current selection into the transfer.
		return TreeSelections.createDataHandler(tree)
	}

	/**
	 * Create DragSourceAction
	 *
	 * @param tree
	 * @return DragSourceAction drag action
	 */
	open fun getSourceActions(tree: CTree<T>): DropAction {
		// Dropping with a copy modifier copies; a plain drop moves.
		return DropAction.COPY_OR_MOVE
	}

	/**
	 * Drag done.
	 *
	 * @param tree
	 * @param items
	 * @param action
	 */
	open fun exportDone(tree: CTree<T>, items: List<TreeItem<T>>, action: DropAction) {
	}
}
