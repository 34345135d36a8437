/*
 * Swing panel that paints the SDK model. It finds the bounds of all drawable vertices, fits them
 * at 90% of the panel, scaled by the zoom and shifted by the pan offset, with y pointing up. It
 * then draws the drawables in render order: each triangle is clipped on screen and filled with the
 * texture mapped from its UV triangle. Left press or drag writes the normalized cursor into
 * `uiModel`, any other drag pans, and the wheel zooms. The background color is stored in
 * `UUConfig` and read back when the widget is created.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.preview

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.UiModel
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.ViewerConstants
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.OWData_ModelSDK
import com.telvifen.graphics3d.type.GMatrix23
import com.telvifen.graphics3d.view.Canvas3dView
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.List_TreeAccessible
import com.telvifen.sdk.cubism.core.CubismDrawableView
import com.telvifen.type.CColor
import com.telvifen.type.CRect
import com.telvifen.ui.CWidget
import com.telvifen.util.UUConfig
import java.awt.AlphaComposite
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.geom.AffineTransform
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlin.math.pow

/**
 * モデルを描く表示領域: 背景色の上に、ドローアブルを描画順にテクスチャ付きの三角形で描く。
 * 左ドラッグでカーソル追従の位置、右ドラッグで移動、ホイールで拡大縮小。
 */
class OWPreviewWidget(private val uiModel: UiModel) : CWidget() {
    /** ビューポートと、コンポーネント座標から正規化デバイス座標への変換 (3D ビューと同じ形) */
    class ViewAreaModel : Canvas3dView() {
        override val viewAreaViewport: CRect = CRect()
        override val componentToNormalizedDevice: GMatrix23 = GMatrix23()
    }

    /** 描く部品 (この表示領域そのもの) */
    val component: CWidget get() = this

    /**
     * When no color is stored under the key, the background is white.
     */
    var currentBackgroundColor: CColor = UUConfig.get<String?>(BACKGROUND_COLOR_KEY, null)?.let { CColor.parse(it) } ?: CColor(255, 255, 255)
        private set

    private var translucent = false

    /**
     * Zoom is a factor and the offsets are in pixels; only the mouse handlers change them.
     */
    private var zoom = 1f
    private var offsetX = 0f
    private var offsetY = 0f

    private val panel = object : JPanel() {
        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            // The model is painted after `super`, which fills the background only while the panel
            // is opaque.
            paintModel(g as Graphics2D)
        }
    }

    init {
        jComponent = panel
        val mouse = object : MouseAdapter() {
            // The last position is shared by press and drag, so each pan step is the delta from
            // the previous event.
            private var lastX = 0
            private var lastY = 0

            override fun mousePressed(e: MouseEvent) {
                lastX = e.x
                lastY = e.y
                // A press with another button only records the position, which becomes the
                // starting point for panning.
                if (SwingUtilities.isLeftMouseButton(e)) track(e)
            }

            override fun mouseDragged(e: MouseEvent) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    track(e)
                } else {
                    offsetX += e.x - lastX
                    offsetY += e.y - lastY
                    panel.repaint()
                }
                lastX = e.x
                lastY = e.y
            }

            override fun mouseWheelMoved(e: MouseWheelEvent) {
                // Each wheel notch multiplies or divides the zoom by 1.1: a rotation of -1 gives
                // ×1.1 and +1 gives ÷1.1. The result is clamped to 0.05..20.
                zoom = (zoom * 1.1f.pow(-e.wheelRotation)).coerceIn(0.05f, 20f)
                panel.repaint()
            }
        }
        panel.addMouseListener(mouse)
        panel.addMouseMotionListener(mouse)
        panel.addMouseWheelListener(mouse)
        // Applied once at creation so the stored or default color is used from the start.
        applyBackground()
    }

    /** カーソルの位置を、表示の中心からの割合 (-1..1、上が正) にして追従に渡す */
    private fun track(e: MouseEvent) {
        // With a panel 400 wide, x = 300 gives (300 − 200) / 200 = 0.5. With a height of 300, y =
        // 0 gives +1 because y is inverted. A drag outside the panel is clamped to ±1.
        uiModel.cursorX = ((e.x - panel.width / 2f) / (panel.width / 2f)).coerceIn(-1f, 1f)
        uiModel.cursorY = (-(e.y - panel.height / 2f) / (panel.height / 2f)).coerceIn(-1f, 1f)
    }

    /** カーソル追従の位置を中心に戻す */
    fun clearMouseMotion() {
        uiModel.cursorX = 0f
        uiModel.cursorY = 0f
    }

    /** 背景色を変えて覚えておく */
    fun setBackgroundColorForNormalMode(color: CColor) {
        currentBackgroundColor = color
        // Stored as `xmlString`, which the initializer of `currentBackgroundColor` parses on the
        // next creation.
        UUConfig.putValue(BACKGROUND_COLOR_KEY, color.xmlString)
        applyBackground()
    }

    /** 背景を塗らない (後ろの窓の色が見える) */
    fun setTranslucentBackground(translucent: Boolean) {
        this.translucent = translucent
        applyBackground()
    }

    private fun applyBackground() {
        // When translucent, the panel is not opaque, so Swing skips filling it; the color is still
        // kept for later.
        panel.isOpaque = !translucent
        panel.background = currentBackgroundColor.jColor
        panel.repaint()
    }

    /**
     * Repaints go to the inner panel, which does the actual drawing.
     */
    override fun repaint() = panel.repaint()

    /** 表示の状態 (ツリーのデバッグ用の項目) */
    fun getDebugDataForTree(): ICTreeAccessible = List_TreeAccessible(
        "preview",
        listOf("size ${panel.width} x ${panel.height}", "zoom $zoom", "offset ($offsetX, $offsetY)", "cursor (${uiModel.cursorX}, ${uiModel.cursorY})"),
    )

    private fun paintModel(g: Graphics2D) {
        // Nothing is drawn unless the model data is an `OWData_ModelSDK` with at least one
        // drawable.
        val data = uiModel.modelData as? OWData_ModelSDK ?: return
        val model = data.sdkForJavaModel.model
        val drawables = model.drawableViews
        if (drawables.isEmpty()) return
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)

        // モデルの頂点の範囲が表示に収まるように
        val bounds = Rectangle2D.Float()
        // Bounds start at the first vertex with zero size, so the origin is not included unless a
        // vertex lies there.
        bounds.setRect(drawables[0].vertexPositions[0].toDouble(), drawables[0].vertexPositions[1].toDouble(), 0.0, 0.0)
        for (d in drawables) {
            val p = d.vertexPositions
            // Positions are flat x,y pairs, so a drawable with 8 floats has 4 vertices.
            for (i in 0 until p.size / 2) bounds.add(p[i * 2].toDouble(), p[i * 2 + 1].toDouble())
        }
        // All-collinear vertices give zero width or height; drawing stops there, which also keeps
        // the fit below from dividing by zero.
        if (bounds.width <= 0 || bounds.height <= 0) return
        // With a panel of 800×600 and bounds of 2×3, the fit is min(400, 200) × 0.9 = 180 pixels
        // per unit, times the zoom.
        val fit = minOf(panel.width / bounds.width, panel.height / bounds.height).toFloat() * 0.9f * zoom
        val view = AffineTransform()
        // The transforms act on points in reverse order: first the bounds center moves to the
        // origin, then the scale with y flipped, then the move to the panel center plus the
        // offset.
        view.translate(panel.width / 2.0 + offsetX, panel.height / 2.0 + offsetY)
        view.scale(fit.toDouble(), -fit.toDouble())
        view.translate(-bounds.centerX, -bounds.centerY)

        val order = model.renderOrders
        // Drawables missing from `renderOrders` get order 0, and the stable sort keeps equal
        // orders in list order; lower orders are drawn first, behind.
        for (d in drawables.sortedBy { order.getOrElse(it.index) { 0 } }) {
            // Drawables with zero or negative opacity are not drawn at all.
            if (d.opacity <= 0f) continue
            drawDrawable(g, d, view, data)
        }
    }

    /** 三角形ごとに、テクスチャの三角形を表示の三角形へ写して描く */
    private fun drawDrawable(g: Graphics2D, d: CubismDrawableView, view: AffineTransform, data: OWData_ModelSDK) {
        // A drawable whose texture or image cannot be found is skipped.
        val image = data.textures.getOrNull(d.textureIndex)?.texture?.srcImageResource?.image?.jBufferedImage ?: return
        val w = image.width.toDouble()
        val h = image.height.toDouble()
        val pos = d.vertexPositions
        val uv = d.vertexUvs
        val idx = d.indices
        val screen = DoubleArray(pos.size)
        // All vertices are transformed once, so triangles that share a vertex index the same
        // screen point.
        view.transform(pos.map { it.toDouble() }.toDoubleArray(), 0, screen, 0, pos.size / 2)
        val highlighted = d.id in data.diffSelectedDrawables
        // Composite and clip are changed on a copy, so the caller's `Graphics` is unaffected; the
        // copy is disposed after the loop.
        val g2 = g.create() as Graphics2D
        // Opacity is clamped to 0..1 and used as the source-over alpha for both the texture and
        // the highlight.
        g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, d.opacity.coerceIn(0f, 1f))
        for (t in 0 until idx.size / 3) {
            val a = idx[t * 3].toInt()
            val b = idx[t * 3 + 1].toInt()
            val c = idx[t * 3 + 2].toInt()
            val tri = Path2D.Double().apply {
                moveTo(screen[a * 2], screen[a * 2 + 1])
                lineTo(screen[b * 2], screen[b * 2 + 1])
                lineTo(screen[c * 2], screen[c * 2 + 1])
                closePath()
            }
            // V is flipped into image rows: v = 0.25 on a 1024-high texture gives y = 768. A
            // degenerate UV triangle yields null and is skipped.
            val map = triangleMap(
                uv[a * 2] * w, (1 - uv[a * 2 + 1]) * h, uv[b * 2] * w, (1 - uv[b * 2 + 1]) * h, uv[c * 2] * w, (1 - uv[c * 2 + 1]) * h,
                screen[a * 2], screen[a * 2 + 1], screen[b * 2], screen[b * 2 + 1], screen[c * 2], screen[c * 2 + 1],
            ) ?: continue
            // The clip is saved and restored for each triangle, because `clip(tri)` intersects
            // with the current clip.
            val clip = g2.clip
            g2.clip(tri)
            g2.drawImage(image, map, null)
            g2.clip = clip
            if (highlighted) {
                g2.color = ViewerConstants.highlightColor.jColor
                // The highlight fills the same triangle over the texture, at the drawable's alpha.
                g2.fill(tri)
            }
        }
        g2.dispose()
    }

    /** (s0, s1, s2) を (d0, d1, d2) へ写すアフィン変換。潰れた三角形は null */
    private fun triangleMap(
        sx0: Double, sy0: Double, sx1: Double, sy1: Double, sx2: Double, sy2: Double,
        dx0: Double, dy0: Double, dx1: Double, dy1: Double, dx2: Double, dy2: Double,
    ): AffineTransform? {
        // `src` maps the unit basis onto the texture triangle and `dst` maps it onto the screen
        // triangle, so `dst` × `src⁻¹` maps texture to screen. For src points (0,0), (1,0), (0,1),
        // `src` is the identity and the result equals `dst`. A zero determinant means a flat
        // triangle.
        val src = AffineTransform(sx1 - sx0, sy1 - sy0, sx2 - sx0, sy2 - sy0, sx0, sy0)
        if (src.determinant == 0.0) return null
        val dst = AffineTransform(dx1 - dx0, dy1 - dy0, dx2 - dx0, dy2 - dy0, dx0, dy0)
        dst.concatenate(src.createInverse())
        return dst
    }

    private companion object {
        const val BACKGROUND_COLOR_KEY = "OWViewer_backgroundColor"
    }
}
