package com.telvifen.ui.tree.a

import com.telvifen.graphics.CImage
import com.telvifen.type.CPoint
import com.telvifen.ui.tree.CTree

/**
 * Drag and drop handler of CTree.
 */
class DragDropConfigurer<T>(private val cTree: CTree<T>) {
	/**
	 * Add drag handler.
	 */
	fun setDragHandler(dragHandler: DragSourceHandler<T>) {
		// Both setDragHandler and setDropHandler turn dragging on, so setting either one is enough
		// to start drag support.
		cTree.jTreeWrapper.setDragEnabled(true)
		cTree.jTreeWrapper.treeTransferHandler().setDragHandler(dragHandler)
	}

	/**
	 * Add drop handler.
	 */
	fun setDropHandler(dropHandler: DropTargetHandler<T>) {
		cTree.jTreeWrapper.setDragEnabled(true)
		cTree.jTreeWrapper.treeTransferHandler().setDropHandler(dropHandler)
	}

	/** [setDropHandler] */
	fun addDropTargetHandler(dropHandler: DropTargetHandler<T>) = setDropHandler(dropHandler)

	/** [setDragHandler] */
	fun addDragSourceHandler(dragHandler: DragSourceHandler<T>) = setDragHandler(dragHandler)

	/**
	 * Set drag image.
	 *
	 * @param image image
	 * @param point position to draw cursor.
	 */
	fun setDragImage(image: CImage, point: CPoint) {
		cTree.jTreeWrapper.treeTransferHandler().setDragImage(image.jImage)
		// The offset is relative to the drag image and gives where the cursor sits on it.
		cTree.jTreeWrapper.treeTransferHandler().setDragImageOffset(point.jpoint)
	}
}
