/*
 * Renders the name and kind icon of each row of the parts tree and underlines the row under the
 * drag point. A single instance serves all rows, so each call to getTreeCellRendererComponent
 * resets the text, icon, enabled state and drop flag for that row. paint then reads the flag.
 * PartsTransferHandler drives the drag state through setDropPoint and setDropActive. The drop row
 * is recomputed from the stored point with tree.getRowForLocation. The icons are companion fields
 * loaded lazily, once for all instances.
 */
package com.telvifen.cubism.view.palette.parts.CPartsTreeTable

import com.telvifen.cubism.doc.model.affecter.glue.CGlueSource
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CIcon
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Point
import javax.swing.JTree
import javax.swing.tree.DefaultTreeCellRenderer

/**
 * パーツツリーのセル: the name of the row with the icon of its kind (part, sketch part, art mesh,
 * art path, deformers, glue). While parts are dragged the row under the drop point is underlined.
 */
class PartsTreeCellRenderer : DefaultTreeCellRenderer() {

    private var dropPoint: Point = Point()
    private var dropActive = false
    private var dropRow = -1

    /**
     * A point of (0, 0) turns the mark off. Releasing a drag passes such a point to clear the
     * underline.
     */
    fun setDropPoint(p: Point) {
        dropPoint = p
        if (p.x == 0 && p.y == 0) dropActive = false
    }

    fun setDropActive(active: Boolean) {
        dropActive = active
    }

    override fun getTreeCellRendererComponent(
        tree: JTree, value: Any?, sel: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean
    ): Component {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus)
        val node = value as? PartsTreeNode
        // Falls back to the value's toString, then to an empty string, so a value that is not a
        // node still renders.
        text = node?.name ?: value?.toString() ?: ""
        // A node whose object is of no known kind, or has none, gets no icon.
        icon = node?.node?.let { iconOf(it, expanded)?.jIcon }
        // Is -1 when dragging is inactive or the point lies over no row.
        dropRow = if (dropActive) tree.getRowForLocation(dropPoint.x, dropPoint.y) else -1
        // The row is drawn disabled only when its node reports visible as false.
        isEnabled = node?.visible != false
        // Must be set on every call because the reused component would otherwise keep the previous
        // row's underline.
        paintDrop = dropRow >= 0 && dropRow == row
        return this
    }

    /**
     * Read by paint right after the component is configured for a row.
     */
    private var paintDrop = false

    override fun paint(g: Graphics) {
        super.paint(g)
        if (paintDrop) {
            g.color = DROP_COLOR
            // A 2 px bar along the bottom edge of the cell marks where the dragged rows will go.
            g.fillRect(0, height - 2, width, 2)
        }
    }

    companion object {
        private val DROP_COLOR = Color(0x3C, 0x8C, 0xE6)

        private fun icon(name: String): CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/$name"))

        private val partIcon by lazy { icon("Folder-Colored_16x16_Default.png") }
        private val partOpenIcon by lazy { icon("FolderOpen-Colored_16x16_Default.png") }
        private val sketchIcon by lazy { icon("FolderSketch-Colored_16x16_Default.png") }
        private val sketchOpenIcon by lazy { icon("FolderSketchOpen-Colored_16x16_Default.png") }
        private val groupIcon by lazy { icon("FolderGroup-Colored_16x16_Default.png") }
        private val groupOpenIcon by lazy { icon("FolderGroupOpen-Colored_16x16_Default.png") }
        private val artMeshIcon by lazy { icon("Artmesh-Colored_16x16_Default.png") }
        private val artPathIcon by lazy { icon("ArtPath-Colored_16x16_Default.png") }
        private val warpIcon by lazy { icon("WarpDef-Colored_16x16_Default.png") }
        private val rotationIcon by lazy { icon("RotDef-Colored_16x16_Default.png") }
        private val glueIcon by lazy { icon("Glue-Colored_16x16_Default.png") }

        /** The icon of a row of [source]; null for other kinds. */
        fun iconOf(source: Any, expanded: Boolean): CIcon? = when (source) {
            is CPartSource -> when {
                // The sketch check comes first, so a sketch part that also enables a draw order
                // group gets the sketch icon.
                source.isSketch -> if (expanded) sketchOpenIcon else sketchIcon
                source.enableDrawOrderGroup -> if (expanded) groupOpenIcon else groupIcon
                else -> if (expanded) partOpenIcon else partIcon
            }
            is CArtMeshSource -> artMeshIcon
            is CArtPathSource -> artPathIcon
            is CWarpDeformerSource -> warpIcon
            is CRotationDeformerSource -> rotationIcon
            is CGlueSource -> glueIcon
            else -> null
        }
    }
}
