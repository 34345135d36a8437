package com.telvifen.cubism.view.palette.parts.CPartsTreeTable

import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.palette.parts.PartsPalette
import com.telvifen.ui.treeTable.TreeTableModelBase
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

/**
 * パーツの移動操作: dragging the selected rows of the parts palette by their names and dropping
 * them on a row moves them there ([com.telvifen.cubism.view.palette.parts.PartsPaletteMouseHandler.handleDrop]);
 * the row under the pointer is marked while dragging. Nothing moves while the palette's drag lock
 * is on, nor in the form animation view. It listens to the table after the palette's mouse
 * handler, which has selected the rows by then.
 */
open class PartsTransferHandler(private val palette: PartsPalette) : MouseAdapter() {

    /**
     * Null when the press was not made with the left button on the name column; no drag follows
     * then.
     */
    private var pressPoint: Point? = null
    private var dragged = false

    /** The nodes being moved: the selected rows. */
    fun getSelectedParts(): List<PartsTreeNode> =
        palette.mouseHandler?.selectedNodeList?.toList() ?: palette.treeTableView?.selectedNodes ?: emptyList()

    /**
     * Null while there is no tree, or while it uses another renderer; the row is not marked then.
     */
    private fun renderer(): PartsTreeCellRenderer? = palette.treeTableView?.tree?.cellRenderer as? PartsTreeCellRenderer

    private fun canMove(): Boolean = !palette.isLockDragEnabled && palette.viewContext !is CEViewContext_FormAnimationView

    override fun mousePressed(e: MouseEvent) {
        // Each press starts without a drag, so a click without moving never drops.
        dragged = false
        val onName = palette.treeTable.jTable.columnAtPoint(e.point) == TreeTableModelBase.NAME_COLUMN
        pressPoint = if (SwingUtilities.isLeftMouseButton(e) && onName) e.point else null
    }

    override fun mouseDragged(e: MouseEvent) {
        val start = pressPoint ?: return
        // The press becomes a drag once the pointer is 3 pixels from the press point. From then on
        // it stays a drag even if the pointer comes back, and [canMove] is no longer asked.
        if (!dragged && canMove() && start.distance(e.point) >= DRAG_THRESHOLD) dragged = true
        if (!dragged) return
        renderer()?.let {
            it.setDropPoint(e.point)
            it.setDropActive(true)
        }
        // The repaint lets the renderer underline the row now under the pointer.
        palette.treeTable.repaint()
    }

    override fun mouseReleased(e: MouseEvent) {
        pressPoint = null
        if (!dragged) return
        dragged = false
        // The origin also turns the renderer's mark off.
        renderer()?.setDropPoint(Point())
        palette.mouseHandler?.handleDrop(e.point, true)
    }

    companion object {
        /** How far the pointer moves (in pixels) before a press becomes a drag. */
        private const val DRAG_THRESHOLD = 3.0
    }
}
