/*
 * Draws the destination model's art meshes on a white canvas and the template's meshes over them
 * through the session's placement, and lets the mouse edit that placement. One canvas-to-view
 * transform drives both painting and the mapping of drag points, either fitted to the view or at
 * the controller's zoom plus a pan offset. A left drag rebuilds the placement from a copy taken at
 * press, writing steps that can't be undone while moving; on release the start is restored and the
 * end set once as an undoable step. With no bound session every method returns early and only the
 * background is painted.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformer
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformer
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CAffine
import com.telvifen.type.CDrawableGuid
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.AffineTransform
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * 配置ビュー: the destination model with the template drawn over it where it is placed. Dragging
 * moves the template, Shift+drag scales it and Ctrl+drag (Alt+drag) turns it about its centre;
 * each drag is one undoable step. The right or middle button pans the view.
 */
class TemplateLayoutView(private val controller: TemplateApplyController) {

    /**
     * Null until bind; painting, fitting and dragging all check it and do nothing or fall back to
     * identity without it.
     */
    private var session: TemplateSession? = null

    private val view = View()

    /** View offset from the centred position, in view pixels. */
    private val pan = Point2D.Double()

    /**
     * Does not repaint; prepare or refresh shows the new session.
     */
    fun bind(session: TemplateSession) {
        this.session = session
    }

    fun component(): JComponent = view

    /** Brings both models to their current parameters before the view is shown. */
    fun prepare() {
        val s = session ?: return
        // The template may still be absent, so only the destination is always updated.
        s.template()?.applyParameters()
        s.destination().applyParameters()
        refresh()
    }

    fun refresh() {
        view.repaint()
    }

    /** The scale at which the whole destination canvas fits the view. */
    fun fitScale(): Float {
        // Without a destination the scale is 1.
        val d = session?.destination() ?: return 1f
        // Subtracts a margin on each side and keeps at least 1, so a view not yet laid out still
        // gives a positive scale; e.g. an 840x640 view and a 1600x1200 canvas give 800/1600 and
        // 600/1200, so 0.5.
        val w = max(view.width - 2 * MARGIN, 1)
        val h = max(view.height - 2 * MARGIN, 1)
        return min(w.toFloat() / d.canvasWidth, h.toFloat() / d.canvasHeight)
    }

    /** Destination canvas coordinates to view pixels. */
    fun viewTransform(): AffineTransform {
        val d = session?.destination() ?: return AffineTransform()
        // Auto-fit resets the pan every time the transform is built, so panning has no lasting
        // effect while it is on.
        if (controller.isAutoFit) pan.setLocation(0.0, 0.0)
        val scale = (if (controller.isAutoFit) fitScale() else controller.zoom).toDouble()
        val t = AffineTransform()
        // Points take the last step first: canvas centre to origin, scale, then to view centre
        // plus pan; with the example scale 0.5, canvas corner (1600,1200) goes to (800,600),
        // (400,300), then (820,620), just inside the 20-pixel margin.
        t.translate(view.width / 2.0 + pan.x, view.height / 2.0 + pan.y)
        t.scale(scale, scale)
        t.translate(-d.canvasWidth / 2.0, -d.canvasHeight / 2.0)
        return t
    }

    private inner class View : JPanel() {
        /**
         * Set on every press; startAffine (left button) or panStart (other buttons) says which
         * gesture it belongs to.
         */
        private var pressPoint: Point? = null
        private var startAffine: CAffine? = null
        private var panStart: Point2D.Double? = null

        init {
            isFocusable = true
            background = Color(0x40, 0x40, 0x40)
            val mouse = object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) {
                    requestFocusInWindow()
                    pressPoint = e.point
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        // Each drag step is computed from this press-time copy and the total
                        // pointer offset, so steps do not compound.
                        startAffine = session?.affine?.let { CAffine(it) }
                    } else {
                        panStart = Point2D.Double(pan.x, pan.y)
                    }
                }

                override fun mouseDragged(e: MouseEvent) {
                    // Motion with no recorded press is ignored.
                    val p0 = pressPoint ?: return
                    val start = startAffine
                    val s = session
                    if (start != null && s != null) {
                        // Intermediate placements are not undoable; each motion replaces the
                        // previous one.
                        s.setAffine(dragged(start, p0, e), false)
                    } else {
                        // A left press without a session leaves both starts null, so such a drag
                        // does nothing.
                        val origin = panStart ?: return
                        // The pan follows the pointer offset in view pixels, independent of zoom.
                        pan.setLocation(origin.x + e.x - p0.x, origin.y + e.y - p0.y)
                    }
                    repaint()
                }

                override fun mouseReleased(e: MouseEvent) {
                    val start = startAffine
                    val s = session
                    // A click without movement records no undo step.
                    if (start != null && s != null && e.point != pressPoint) {
                        // Going back to the start without recording, then setting the end
                        // undoably, makes the recorded step run from the press-time placement
                        // rather than from the last intermediate one.
                        val end = CAffine(s.affine)
                        s.setAffine(start, false)
                        s.setAffine(end, true)
                    }
                    // Cleared for every button, ending whichever gesture was under way.
                    pressPoint = null
                    startAffine = null
                    panStart = null
                }
            }
            addMouseListener(mouse)
            addMouseMotionListener(mouse)
        }

        /** The placement [start] changed by the drag from [p0] to the event's point. */
        private fun dragged(start: CAffine, p0: Point, e: MouseEvent): CAffine {
            // Only called from mouseDragged after the session was checked non-null.
            val s = session!!
            val toCanvas = viewTransform().createInverse()
            val a = toCanvas.transform(Point2D.Double(p0.x.toDouble(), p0.y.toDouble()), null)
            val b = toCanvas.transform(Point2D.Double(e.x.toDouble(), e.y.toDouble()), null)
            // Taken from the start placement, so the pivot stays fixed for the whole drag.
            val centre = templateCentre(s, start)
            val change = AffineTransform()
            when {
                // Shift is tested first, so Shift with Ctrl scales.
                e.isShiftDown -> {
                    // 100 view pixels upward double the size.
                    val factor = exp((p0.y - e.y) / 100.0 * Math.log(2.0))
                    // Move the centre to the origin, scale, move back: a scale about the template
                    // centre.
                    change.translate(centre.x, centre.y)
                    change.scale(factor, factor)
                    change.translate(-centre.x, -centre.y)
                }
                e.isControlDown || e.isAltDown -> {
                    // Angle between the press and current pointer directions seen from the centre;
                    // a pointer going from right of the centre to below it gives π/2, a quarter
                    // turn clockwise on screen since y points down.
                    val angle = atan2(b.y - centre.y, b.x - centre.x) - atan2(a.y - centre.y, a.x - centre.x)
                    change.rotate(angle, centre.x, centre.y)
                }
                else -> change.translate(b.x - a.x, b.y - a.y)
            }
            // Placement maps template canvas to destination canvas first, then the change applies
            // in destination canvas coordinates, where the centre and drag points were measured.
            change.concatenate(start)
            return CAffine(change)
        }

        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            val s = session ?: return
            // A copy, so the hint, colours and stroke set here don't leak to the caller; disposed
            // in finally.
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                val t = viewTransform()
                val d = s.destination()
                g2.color = Color.WHITE
                g2.fill(t.createTransformedShape(Rectangle2D.Double(0.0, 0.0, d.canvasWidth.toDouble(), d.canvasHeight.toDouble())))
                paintModel(g2, d, t, DESTINATION_FILL, DESTINATION_LINE)
                // Without a template, or with it hidden, only the destination is painted.
                val template = s.template() ?: return
                if (!s.isTemplateVisible()) return
                // Template canvas to destination canvas by the placement, then to view pixels.
                val tt = AffineTransform(t)
                tt.concatenate(s.affine)
                paintModel(g2, template, tt, TEMPLATE_FILL, TEMPLATE_LINE)
                paintDeformers(g2, template, tt)
            } finally {
                g2.dispose()
            }
        }
    }

    companion object {
        private const val MARGIN = 20

        val DESTINATION_FILL = Color(0x60, 0x60, 0x60, 0x50)
        val DESTINATION_LINE = Color(0x50, 0x50, 0x50, 0xA0)
        val TEMPLATE_FILL = Color(0x30, 0x90, 0xFF, 0x40)
        val TEMPLATE_LINE = Color(0x20, 0x70, 0xE0, 0xC0)
        val HIGHLIGHT_FILL = Color(0xFF, 0x90, 0x20, 0x90)
        val SELECTED_FILL = Color(0xFF, 0x40, 0x40, 0xA0)
        private val DEFORMER_MARK = Color(0x00, 0xA0, 0x40, 0xE0)

        /** The centre of the template's art meshes under [placement], in destination canvas coordinates. */
        private fun templateCentre(s: TemplateSession, placement: AffineTransform): Point2D {
            // No template gives the origin.
            val template = s.template() ?: return Point2D.Double()
            val bounds = template.artMeshes.map { it.bounds }
            // A template without art meshes is centred on its canvas.
            if (bounds.isEmpty()) return placement.transform(Point2D.Double(template.canvasWidth / 2.0, template.canvasHeight / 2.0), null)
            // Centre of the box around all mesh bounds, taken in template coordinates and then
            // mapped by the placement.
            val minX = bounds.minOf { it.x }.toDouble()
            val minY = bounds.minOf { it.y }.toDouble()
            val maxX = bounds.maxOf { it.maxX }.toDouble()
            val maxY = bounds.maxOf { it.maxY }.toDouble()
            return placement.transform(Point2D.Double((minX + maxX) / 2, (minY + maxY) / 2), null)
        }

        /**
         * Marks the template's warp deformer points and rotation deformer pivots, as far as the
         * template's flags ask for them.
         */
        private fun paintDeformers(g2: Graphics2D, template: ModelTemplate, transform: AffineTransform) {
            g2.color = DEFORMER_MARK
            // Checks each deformer against its kind's visibility flag.
            for (deformer in template.model.allDeformers) {
                if (deformer is CWarpDeformer && template.isWarpDeformerVisible) {
                    // Positions are flat x,y pairs; each pair gets a 3-pixel square in view
                    // pixels, whatever the zoom.
                    val p = deformer.calculatedForm.positions
                    var i = 0
                    // A trailing odd value is skipped.
                    while (i + 1 < p.size) {
                        val v = transform.transform(Point2D.Float(p[i], p[i + 1]), null)
                        g2.fill(Rectangle2D.Double(v.x - 1.5, v.y - 1.5, 3.0, 3.0))
                        i += 2
                    }
                } else if (deformer is CRotationDeformer && template.isRotationDeformerVisible) {
                    // The pivot is the deformer's local origin mapped to the canvas; a deformer
                    // with no transform is skipped.
                    val pivot = template.model.getDeformerTransform(deformer.guid)?.transformLocalToCanvas(GVector2(0f, 0f)) ?: continue
                    val v = transform.transform(Point2D.Float(pivot.x, pivot.y), null)
                    // A 10-pixel cross marks the pivot.
                    g2.draw(Line2D.Double(v.x - 5, v.y, v.x + 5, v.y))
                    g2.draw(Line2D.Double(v.x, v.y - 5, v.x, v.y + 5))
                }
            }
        }

        /** The triangles of [mesh]'s current form, in its model's canvas coordinates. */
        fun meshShape(mesh: CArtMesh): Path2D {
            // Vertex k sits at positions 2k and 2k+1; indices come in triples, one per triangle.
            val p = mesh.calculatedForm.positions
            val indices = mesh.source.indices
            val path = Path2D.Float()
            var i = 0
            // A trailing incomplete triple is ignored.
            while (i + 2 < indices.size) {
                val a = indices[i] * 2
                val b = indices[i + 1] * 2
                val c = indices[i + 2] * 2
                // Triangles naming a vertex beyond the positions are skipped: with 4 vertices (8
                // values) index 4 gives 8, and 9 < 8 fails.
                if (c + 1 < p.size && a + 1 < p.size && b + 1 < p.size) {
                    path.moveTo(p[a], p[a + 1])
                    path.lineTo(p[b], p[b + 1])
                    path.lineTo(p[c], p[c + 1])
                    // Each triangle is its own subpath; Path2D's default non-zero winding rule
                    // fills overlapping triangles as one area.
                    path.closePath()
                }
                i += 3
            }
            return path
        }

        /**
         * Paints the visible art meshes of [model] in draw order through [transform]; [fillOf] may
         * give a mesh its own fill (a highlight).
         */
        fun paintModel(
            g2: Graphics2D, model: ModelTemplate, transform: AffineTransform, fill: Color, line: Color,
            fillOf: (CDrawableGuid) -> Color? = { null }
        ) {
            // Ascending draw order paints higher orders on top; ties keep their list order because
            // the sort is stable.
            val meshes = model.model.allArtMeshes.filter { it.source.isVisibleInHierarchy() }.sortedBy { it.drawOrder }
            // The shape is transformed before drawing, so this width is in view pixels and does
            // not grow with zoom.
            g2.stroke = BasicStroke(0.7f)
            for (mesh in meshes) {
                val shape = transform.createTransformedShape(meshShape(mesh))
                // The default gives null, so every mesh takes the shared fill.
                g2.color = fillOf(mesh.guid) ?: fill
                g2.fill(shape)
                g2.color = line
                g2.draw(shape)
            }
        }
    }
}
