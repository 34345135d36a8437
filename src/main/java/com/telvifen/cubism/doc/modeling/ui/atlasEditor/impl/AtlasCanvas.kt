/*
 * Draws one AtlasList and turns mouse input into selection changes, moves and zoom. Painting and
 * hit tests share one mapping: view() shifts by the margin and then scales by the zoom, and
 * toAtlas inverts it. A drag copies the selected nodes' transforms once, calls onEdit before the
 * first change, and on each motion sets every node to its starting transform shifted by the whole
 * rounded offset, so rounding never builds up. zoom stays 0 until the canvas has a size, and is
 * then fitted lazily on first use.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl

import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.layer.AtlasEditorPanel
import jp.lanlanex.design.layer.core.ILayer
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.geom.AffineTransform
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D

/**
 * The canvas of one atlas in the texture atlas editor: the atlas area with the placed model images
 * and the outlines of their meshes. A click selects an image (shift adds to the selection), a drag
 * moves the selected images, the wheel zooms.
 *
 * @param onEdit called before the placements are changed by a drag, to record them for undo
 */
class AtlasCanvas(val atlasList: AtlasList, private val onEdit: () -> Unit) : AtlasEditorPanel() {

    /** Pixels of the screen per pixel of the atlas; 0 until the atlas is first fitted. */
    private var zoom = 0.0
    /**
     * Atlas point of the current press. It is null outside a press, so a drag without a press does
     * nothing.
     */
    private var dragStart: Point2D? = null
    /**
     * Selected nodes' transforms from the drag's first motion. Null until then, which tells that
     * motion to call onEdit and tells release whether anything moved.
     */
    private var dragStartTransforms: Map<AtlasList.LayerNode, AffineTransform>? = null

    init {
        background = Color(0x50, 0x50, 0x50)
        val mouse = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                requestFocusInWindow()
                val p = toAtlas(e.x, e.y)
                // Children are kept in drawing order, so lastOrNull picks the topmost image under
                // the point.
                val hit = atlasList.layers.children.lastOrNull { contains(it, p) }
                val selection = atlasList.selection
                selection.beginBatch()
                // A click on an already selected image without shift keeps the selection, so a
                // group can be dragged. A click on empty space clears it.
                if (!e.isShiftDown && (hit == null || !selection.contains(hit.layer))) selection.clear()
                if (hit != null) selection.addLayer(hit.layer)
                // Inside the batch, the clear and the add reach the listeners as one change.
                selection.endBatch(0)
                dragStart = p
                // Reset so the next drag records its own undo step.
                dragStartTransforms = null
                repaint()
            }

            override fun mouseDragged(e: MouseEvent) {
                val start = dragStart ?: return
                val selected = atlasList.layers.children.filter { atlasList.selection.contains(it.layer) }
                if (selected.isEmpty()) return
                // onEdit runs once per drag, before any transform changes, so the undo step holds
                // the positions from before the drag.
                val startTransforms = dragStartTransforms ?: run {
                    onEdit()
                    selected.associateWith { AffineTransform(it.transformToParent) }.also { dragStartTransforms = it }
                }
                val p = toAtlas(e.x, e.y)
                // Measured from the press, not from the previous event, and rounded to whole atlas
                // pixels. For example, a start x of 10.4 and a current x of 13.1 give dx = 3.
                val dx = Math.round(p.x - start.x).toDouble()
                val dy = Math.round(p.y - start.y).toDouble()
                for ((node, transform) in startTransforms) {
                    // The translation comes after the start transform, so a rotated or scaled
                    // image still moves along the atlas axes.
                    node.transformToParent = AffineTransform.getTranslateInstance(dx, dy).also { it.concatenate(transform) }
                }
                fireLayerUpdated(true)
                repaint()
            }

            override fun mouseReleased(e: MouseEvent) {
                // Only a drag that actually moved sends the final update, with false.
                if (dragStartTransforms != null) fireLayerUpdated(false)
                dragStart = null
                dragStartTransforms = null
            }

            override fun mouseWheelMoved(e: MouseWheelEvent) {
                // Each wheel step scales the zoom by 1.25, rolling toward the user zooms out, and
                // the result is clamped to 0.02..32. For example, 1.0 with a rotation of 1 gives
                // 0.8.
                zoom = (currentZoom() * Math.pow(1.25, -e.preciseWheelRotation)).coerceIn(0.02, 32.0)
                repaint()
            }
        }
        addMouseListener(mouse)
        addMouseMotionListener(mouse)
        addMouseWheelListener(mouse)
    }

    /** Draws again; [fit] first fits the atlas to the canvas. */
    fun refresh(fit: Boolean, structureChanged: Boolean) {
        // A zoom of 0 makes the next currentZoom fit the atlas again.
        if (fit) zoom = 0.0
        if (structureChanged) fireStructureChanged()
        repaint()
    }

    private fun currentZoom(): Double {
        // Fits the atlas inside the margins. For a 1000×800 canvas and a 2048-square atlas this is
        // min(968/2048, 768/2048) = 0.375. coerceAtLeast(1) keeps a zero atlas size from dividing
        // by zero.
        if (zoom <= 0.0 && width > 0 && height > 0) {
            zoom = minOf((width - 2.0 * MARGIN) / atlasList.width.coerceAtLeast(1), (height - 2.0 * MARGIN) / atlasList.height.coerceAtLeast(1))
                .coerceAtLeast(0.02)
        }
        // While the canvas has no size, 1.0 is used without being stored, so fitting still happens
        // later.
        return if (zoom > 0.0) zoom else 1.0
    }

    /** From the atlas to the canvas. */
    private fun view(): AffineTransform = AffineTransform().apply {
        translate(MARGIN.toDouble(), MARGIN.toDouble())
        scale(currentZoom(), currentZoom())
    }

    private fun toAtlas(x: Int, y: Int): Point2D = view().inverseTransform(Point2D.Double(x.toDouble(), y.toDouble()), null)

    /**
     * Hit test in image pixels: the point is mapped back through the node's transform. A transform
     * that cannot be inverted counts as a miss.
     */
    private fun contains(node: AtlasList.LayerNode, p: Point2D): Boolean {
        val layer = node.layer as? TAE__EditLayer_ModelImage ?: return false
        val image = layer.modelImage ?: return false
        val local = try {
            node.transformToParent.inverseTransform(p, null)
        } catch (e: Exception) {
            return false
        }
        return local.x >= 0 && local.y >= 0 && local.x < image.width && local.y < image.height
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        // Draws on a copy, so the transforms and hints set here stay out of the rest of Swing's
        // painting.
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.transform(view())
            val area = Rectangle2D.Double(0.0, 0.0, atlasList.width.toDouble(), atlasList.height.toDouble())
            g2.color = Color.WHITE
            g2.fill(area)
            // A width of 1/zoom keeps outlines about one screen pixel wide after scaling.
            val stroke = BasicStroke((1.0 / currentZoom()).toFloat())
            // Drawn in list order, so later images lie on top, matching the topmost pick in
            // mousePressed.
            for (node in atlasList.layers.children) drawLayer(g2, node, stroke)
            g2.stroke = stroke
            g2.color = Color.BLACK
            g2.draw(area)
        } finally {
            g2.dispose()
        }
    }

    private fun drawLayer(g: Graphics2D, node: AtlasList.LayerNode, stroke: BasicStroke) {
        val layer = node.layer as? TAE__EditLayer_ModelImage ?: return
        val image = layer.modelImage ?: return
        // Saved and restored so each node's transform applies only to its own image.
        val saved = g.transform
        g.transform(node.transformToParent)
        try {
            g.drawImage(image.filteredImage.image.getJBufferedImage(), 0, 0, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        g.stroke = stroke
        g.color = if (atlasList.selection.contains(layer)) SELECTED else OUTLINE
        for (shape in layer.drawDataShapes) g.draw(shape)
        // A selected image also gets its bounding rectangle, in the selection colour.
        if (atlasList.selection.contains(layer as ILayer)) {
            g.draw(Rectangle2D.Double(0.0, 0.0, image.width.toDouble(), image.height.toDouble()))
        }
        g.transform = saved
    }

    companion object {
        private const val MARGIN = 16
        private val OUTLINE = Color(0x30, 0x90, 0xff, 0xa0)
        private val SELECTED = Color(0xff, 0x60, 0x20)
    }
}
