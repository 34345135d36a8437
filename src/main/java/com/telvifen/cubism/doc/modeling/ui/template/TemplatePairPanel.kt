package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CAffine
import com.telvifen.type.CColor
import com.telvifen.type.CDrawableGuid
import com.telvifen.ui.border.CBorder
import com.telvifen.ui.border.CEmptyBorder
import com.telvifen.ui.border.CLineBorder
import jp.lanlanex.framework.tool.ToolEvent
import jp.lanlanex.framework.tool.ToolMouseBinder
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridLayout
import java.awt.Point
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.AffineTransform
import java.awt.geom.Point2D
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlin.math.min

/**
 * 対応付けパネル: the template (left, [MeshPanel]) and the model it was applied to (right,
 * [PartPanel]) side by side. Hovering a mesh highlights it and the meshes paired with it on the
 * other side; pressing a mesh selects it, and dragging it onto a mesh of the other side pairs the
 * two (so does the S key with one mesh selected on each side).
 */
class TemplatePairPanel(private val host: PreviewController) : JPanel(GridLayout(1, 2, 4, 0)) {

    val meshPanel = MeshPanel()

    val partPanel = PartPanel()

    /** The side a drag to pair meshes started from, while one is under way. */
    private var dragSource: JComponent? = null

    private var dragOrigin: GVector2? = null

    init {
        add(meshPanel)
        add(partPanel)
        // The tool binders handle press and drag. Swing delivers the release to the panel where
        // the press happened, so endDrag converts the point into the other panel.
        ToolMouseBinder(meshPanel, MeshDragListener(this, meshPanel))
        ToolMouseBinder(partPanel, PartDragListener(this, partPanel))
        val drop = object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent) = endDrag(e)
        }
        meshPanel.addMouseListener(drop)
        partPanel.addMouseListener(drop)
        // Registers this panel with the controller, which repaints it and reads meshPanel's
        // transform.
        host.pairPanel = this
    }

    fun plainBorder(): CBorder = PLAIN_BORDER

    fun activeBorder(): CBorder = ACTIVE_BORDER

    fun inactiveBorder(): CBorder = INACTIVE_BORDER

    /** Selects the template mesh [guid]. */
    fun selectMesh(guid: CDrawableGuid) {
        host.select(guid)
        repaint()
    }

    /** Selects the destination mesh [guid]. */
    fun selectPart(guid: CDrawableGuid) {
        host.select(guid)
        repaint()
    }

    /** The drag that pairs meshes begins at [point] on the template side. */
    fun beginDrag(point: GVector2) {
        dragOrigin = point
    }

    /** The drag that pairs meshes begins at [point] on the destination side. */
    fun beginPartDrag(point: GVector2) {
        dragOrigin = point
    }

    fun startDrag(toolEvent: ToolEvent, panel: JComponent) {
        // A drag begins only after beginDrag or beginPartDrag has set an origin.
        if (dragOrigin == null) return
        dragSource = panel
        meshPanel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        partPanel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    }

    private fun endDrag(e: MouseEvent) {
        val source = dragSource ?: return
        dragSource = null
        dragOrigin = null
        meshPanel.cursor = Cursor.getDefaultCursor()
        partPanel.cursor = Cursor.getDefaultCursor()
        // A drop counts only on the side opposite the one the drag started from.
        val target = if (source === meshPanel) partPanel else meshPanel
        val p = SwingUtilities.convertPoint(e.component, e.point, target)
        if (!target.contains(p)) return
        val hit = target.meshAt(p) ?: return
        val pressed = source as ModelPanel
        // The selected mesh of the source side is the one being paired; nothing is paired if that
        // side has no selection.
        val other = pressed.selected() ?: return
        // connect takes the destination first, so the argument order depends on the side of the
        // drop.
        if (target === partPanel) host.connect(hit, other) else host.connect(other, hit)
    }

    /** The screen area of the hovered meshes, inside which hovering keeps them; null when none is hovered. */
    fun hitBounds(): Rectangle? {
        val hovered = host.meshSelection + host.partSelection
        if (hovered.isEmpty()) return null
        // The union of both sides' screen rectangles; null when neither side shows a hovered mesh.
        return listOf(meshPanel, partPanel).mapNotNull { it.screenBounds(hovered) }.reduceOrNull { a, b -> a.union(b) }
    }

    /** Keeps the row [y] of the hovered side in view. */
    fun scrollTo(y: Int) {
        for (panel in listOf(meshPanel, partPanel)) {
            val r = panel.visibleRect
            // Keeps each panel's current x and brings only row y into view.
            panel.scrollRectToVisible(Rectangle(r.x, y, 1, 1))
        }
    }

    fun refresh() {
        meshPanel.repaint()
        partPanel.repaint()
    }

    /** One side: a model fitted to the panel. */
    abstract inner class ModelPanel : JPanel() {
        abstract fun model(): ModelTemplate?

        init {
            isFocusable = true
            background = Color(0x40, 0x40, 0x40)
        }

        /** Model canvas coordinates to panel pixels. */
        fun viewTransform(): CAffine {
            val m = model() ?: return CAffine()
            // Fits the canvas with 10 px margins and centres it. For example, a 420×620 panel and
            // a 1000×2000 canvas give scale min(400/1000, 600/2000) = 0.3, and an offset of
            // ((420−300)/2, (620−600)/2) = (60, 10).
            val scale = min((width - 2 * MARGIN).coerceAtLeast(1).toDouble() / m.canvasWidth, (height - 2 * MARGIN).coerceAtLeast(1).toDouble() / m.canvasHeight)
            val t = CAffine()
            t.translate((width - m.canvasWidth * scale) / 2, (height - m.canvasHeight * scale) / 2)
            t.scale(scale, scale)
            return t
        }

        fun toModel(p: Point2D): Point2D = viewTransform().inverseTransform(p, null)

        /** The topmost visible mesh under the panel point [p]. */
        fun meshAt(p: Point2D): CDrawableGuid? {
            val m = model() ?: return null
            val q = toModel(p)
            // The hit test runs in model canvas coordinates, in descending draw order, so the
            // topmost mesh at the point wins.
            return m.model.allArtMeshes.filter { it.source.isVisibleInHierarchy() }.sortedByDescending { it.drawOrder }
                .firstOrNull { TemplateLayoutView.meshShape(it).contains(q) }?.guid
        }

        /** The selected mesh of this side. */
        fun selected(): CDrawableGuid? {
            val m = model() ?: return null
            // meshSet holds the selections of both sides; the one this model owns is this side's.
            return host.meshSet.firstOrNull { m.model.getArtMesh(it) != null }
        }

        fun screenBounds(guids: Set<CDrawableGuid>): Rectangle? {
            val m = model() ?: return null
            // locationOnScreen throws while the component is not showing.
            if (!isShowing) return null
            val t = viewTransform()
            val shapes = m.model.allArtMeshes.filter { it.guid in guids }.map { t.createTransformedShape(TemplateLayoutView.meshShape(it)).bounds }
            val r = shapes.reduceOrNull { a, b -> a.union(b) } ?: return null
            val origin: Point = locationOnScreen
            // Shifted to screen coordinates so it can be joined with the other side's rectangle.
            r.translate(origin.x, origin.y)
            return r
        }

        protected abstract fun fill(): Color

        protected abstract fun line(): Color

        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            val m = model() ?: return
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                val t: AffineTransform = viewTransform()
                g2.color = Color.WHITE
                g2.fill(t.createTransformedShape(Rectangle(0, 0, m.canvasWidth, m.canvasHeight)))
                // The controller supplies each mesh's selected or highlighted fill; null keeps the
                // side's plain fill.
                TemplateLayoutView.paintModel(g2, m, t, fill(), line()) { guid -> host.highlightOf(guid) }
            } finally {
                g2.dispose()
            }
        }
    }

    /** テンプレート側 */
    inner class MeshPanel : ModelPanel() {
        override fun model(): ModelTemplate? = host.session().template()
        override fun fill(): Color = TemplateLayoutView.TEMPLATE_FILL
        override fun line(): Color = TemplateLayoutView.TEMPLATE_LINE
    }

    /** 適用先側 */
    inner class PartPanel : ModelPanel() {
        override fun model(): ModelTemplate? = host.session().destination()
        override fun fill(): Color = TemplateLayoutView.DESTINATION_FILL
        override fun line(): Color = TemplateLayoutView.DESTINATION_LINE
    }

    companion object {
        private const val MARGIN = 10

        private val PLAIN_BORDER: CBorder = CEmptyBorder(2, 2, 2, 2)
        private val ACTIVE_BORDER: CBorder = CLineBorder(CColor(Color(0xFF, 0x90, 0x20)), 2)
        private val INACTIVE_BORDER: CBorder = CLineBorder(CColor(Color(0x80, 0x80, 0x80)), 2)

        fun host(u: TemplatePairPanel): PreviewController = u.host

        /** Drops the hover highlight of both sides. */
        fun clearSelection(u: TemplatePairPanel) {
            u.host.meshSelection.clear()
            u.host.partSelection.clear()
            u.refresh()
        }
    }
}
