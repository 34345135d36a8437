/*
 * Wraps a TransformPanel canvas in a scroll pane with both scroll bars always shown, and adds a
 * bottom bar with a background colour chooser, a zoom percentage, zoom-out, zoom-in, fit, centre
 * and 1:1 buttons, a model-coordinate position label and a status label. The constructor sets the
 * canvas and the colour key, then calls buildUi, which wires every listener. Mouse drags pan the
 * viewport, clamped to the canvas. The mouse wheel zooms around a point near the cursor. Both drag
 * panning and wheel zoom copy their result onto each viewer in siblings, while the buttons act on
 * this canvas alone. The background colour is stored in PropertyStore under the key passed to the
 * constructor.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import app.text.Messages
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CColor
import com.telvifen.type.CIcon
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.control.CColorChooserButton
import com.telvifen.ui.control.CIconButton
import com.telvifen.util.GuiUtils
import java.awt.AWTException
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.Point
import java.awt.Robot
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import java.awt.event.MouseWheelEvent
import javax.swing.Box
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import jp.lanlanex.framework.tool.ToolEvent
import jp.lanlanex.graphics.viewer.TransformPanel
import jp.lanlanex.graphics.viewer.listener.ComponentProvider
import jp.lanlanex.thread.UtThread
import jp.lanlanex.util.PropertyStore
import jp.lanlanex.util.StatusLabelUtil
import jp.lanlanex.util.StatusSupport

/**
 * Simple viewer
 */
class TemplateViewer(canvas: TransformPanel, back_key: String) : JPanel(), StatusSupport.StatusSetter {

    /**
     * Dragging and movement
     */
    var dragController: ToolEvent
        private set
    /**
     * 2 turns drag panning off; 1 pans with the left button; any other value pans with the left
     * button only while Space is held. buildUi resets it to 1.
     */
    var dragMode: Int = 1
    /**
     * Wheel zoom runs only while this is 2. buildUi resets it to 2.
     */
    var wheelMode: Int = 2
    val canvas: TransformPanel

    /**
     * スクロールバー
     */
    var scrollPane: JScrollPane = JScrollPane()
        private set

    /**
     * Status label panel
     */
    var positionLabel: JLabel = JLabel(" ")
        private set

    /**
     * スクロール ペイン (View) を取得します
     *
     * @return View
     */
    val scrollPaneView: JScrollPane
        get() = scrollPane

    /**
     * Callback for click events
     */
    var clickListener: ComponentProvider? = null
        private set

    /**
     * ステータスラベル
     */
    private var statusLabel: JLabel? = JLabel("")
    /**
     * Created once in buildUi; stays null if creating the Robot throws AWTException.
     */
    private var robot: Robot? = null

    // Background color

    private var backgroundSynced: Boolean = false

    /**
     * Set to true while a button handler changes the zoom, so the canvas zoom listener skips its
     * label update; the handler updates the label itself once it is done.
     */
    private var zooming: Boolean = false

    private val zoomLabel = JLabel()

    /**
     * Viewers that follow this one: a drag gives them the same viewport position, and the wheel
     * gives them the same zoomAt call. The toolbar buttons do not reach them.
     */
    val siblings = ArrayList<TemplateViewer>()

    // Background color button

    private val colorButton = CColorChooserButton()
    /**
     * Entry name inside the fixed PropertyStore section. init replaces it with back_key before
     * buildUi loads the colour, so each viewer can keep its own colour.
     */
    private var backColorKey = "back_color"

    /**
     * Order matters: the canvas, dragController and backColorKey must be set before buildUi,
     * because buildUi's listeners use the first two and loadBackgroundColor reads the key.
     */
    init {
        clickListener = null
        this.canvas = canvas
        dragController = ToolEvent(canvas)
        scrollPane.setViewportView(canvas)
        backColorKey = back_key
        buildUi()

    }

    @Suppress("unused")
    fun setDragModeValue(value: Int) {
        dragMode = value
    }

    /**
     * Stores the colour under this viewer's key so the next viewer built with the same key starts
     * with it.
     */
    private fun savePanelColor(color: Color) {
        PropertyStore.put("com.telvifen.cubism.doc.modeling.ui.template.TUI_SimpleViewer", backColorKey, color)
    }

    /**
     * Runs when the chooser reports a new colour. It paints the canvas, stores the colour and
     * syncs the button. When backgroundSynced is set, it also passes the colour to the canvas's
     * synced background.
     */
    private fun applyBackgroundColor(color: CColor) {
        val c: Color = color.jColor

        canvas.background = c
        canvas.repaint()
        savePanelColor(c)

        colorButton.color = color
        if (backgroundSynced) {
            canvas.setSyncedBackground(c)
        }
    }

    /**
     * Reads the stored colour, or defColor when none is stored, casts the result to Color and puts
     * it on the canvas.
     */
    private fun loadBackgroundColor(defColor: Color?): Color {
        val c = PropertyStore.get("com.telvifen.cubism.doc.modeling.ui.template.TUI_SimpleViewer", backColorKey, defColor) as Color
        canvas.background = c

        return c
    }

    private fun buildUi() {
        dragMode = 1
        wheelMode = 2

        // With both policies set to ALWAYS, the bars never appear or vanish when a zoom resizes
        // the canvas, so the viewport size stays fixed.
        scrollPane
            .horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS
        scrollPane
            .verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_ALWAYS

        addKeyListener(object : KeyListener {
            override fun keyTyped(e: KeyEvent) {
            }

            override fun keyPressed(e: KeyEvent) {
            }

            override fun keyReleased(e: KeyEvent) {
            }
        })

        // Keeps the label right for zoom changes made outside this panel's own handlers.
        canvas.addZoomListener { _ ->
            if (!zooming) {
                updateZoomLabel(canvas, zoomLabel)
            }
        }

        canvas.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

        val southPane = JPanel(BorderLayout())

        // Must come before the colour button is set up, because the button takes its first colour
        // from canvas.background.
        loadBackgroundColor(Color.WHITE)

        val panelButton = JPanel(FlowLayout(FlowLayout.LEFT, 1, 1))
        southPane.add(panelButton, BorderLayout.CENTER)

        val cc: Color =canvas.background
        colorButton.color = CColor(cc)
        colorButton.useAlpha = false
        colorButton.setToolTipText(Messages.translate("CUB3-2496"))
        colorButton.setOnColorChanged { v ->
            applyBackgroundColor(v.minValue)
        }

        val zoomOutButton = CIconButton(zoomOutIcon)
        val zoomInButton = CIconButton(zoomInIcon)
        val fitButton = CIconButton(fitIcon)
        val centerButton = CIconButton(centerIcon)
        val oneButton = CIconButton(oneByOneIcon)

        zoomLabel.foreground = textColor
        positionLabel.foreground = textColor

        // Background color --- Zoom in --- Fit to screen --- 1:1
        // Status (position)
        panelButton.add(colorButton.jComponent)
        panelButton.add(Box.createHorizontalStrut(5))
        panelButton.add(zoomLabel)
        panelButton.add(Box.createHorizontalStrut(5))
        panelButton.add(zoomOutButton.jComponent)
        panelButton.add(zoomInButton.jComponent)
        panelButton.add(Box.createHorizontalStrut(5))
        panelButton.add(fitButton.jComponent)
        panelButton.add(centerButton.jComponent)
        panelButton.add(oneButton.jComponent)
        panelButton.add(Box.createHorizontalStrut(5))
        panelButton.add(positionLabel)
        panelButton.add(Box.createHorizontalStrut(10))
        panelButton.add(statusLabel)

        zoomOutButton.setToolTipText(Messages.translate("CORE-0147"))

        // Moves one step down zoomLevels from the current zoom, judged against the base scale. The
        // view centre is read before setZoom and put back after updateCanvasSize, so the same spot
        // stays in the middle.
        zoomOutButton.addOnAction { _ ->

            // Zoom out
            zooming = true

            val vr = canvas.getViewCenter()

            val zoom = canvas.getZoom()
            val resultZoom = TemplateUtil.findAdjacentStep(
                zoomLevels, zoom, canvas.getBaseScale(), -1
            )

            canvas.setZoom(resultZoom)
            canvas.updateCanvasSize()
            canvas.setViewCenter(vr)

            canvas.repaint()

            updateZoomLabel(canvas, zoomLabel)

            zooming = false
        }

        zoomInButton.setToolTipText(Messages.translate("CORE-0146"))

        // Same as zoom out, but moves one step up zoomLevels.
        zoomInButton.addOnAction { _ ->
            // Zoom in
            zooming = true
            val vr = canvas.getViewCenter()

            val zoom = canvas.getZoom()
            val resultZoom = TemplateUtil.findAdjacentStep(
                zoomLevels, zoom, canvas.getBaseScale(), 1
            )

            canvas.setZoom(resultZoom)
            canvas.updateCanvasSize()
            canvas.setViewCenter(vr)
            canvas.repaint()

            updateZoomLabel(canvas, zoomLabel)

            zooming = false
        }

        fitButton.setToolTipText(Messages.translate("CORE-0154"))

        // Fit has its own zoom logic in the canvas; only the label update is done here.
        fitButton.addOnAction { _ ->
            // Fit to screen
            zooming = true

            canvas.fitToScreen()
            updateZoomLabel(canvas, zoomLabel)

            zooming = false
        }

        centerButton.setToolTipText(Messages.translate("CORE-0153"))

        // Moves the view back to the middle of the canvas without changing the zoom.
        centerButton.addOnAction { canvas.centerCanvas()
            canvas.repaint()
        }

        oneButton.setToolTipText(Messages.translate("CORE-0155"))

        // For example, a base scale of 2.0 gives a zoom of 0.5, and the label then reads 0.5 × 2.0
        // × 100 = 100 %.
        oneButton.addOnAction { _ ->
            // 1:1
            zooming = true

            val vr = canvas.getViewCenter()
            val zoom = canvas.getZoom()

            // Setting 1/baseScale reaches a 1:1 scale. Unlike the other zoom buttons there is
            // no repaint here.
            canvas.setZoom(1.0 / canvas.getBaseScale())
            canvas.updateCanvasSize()
            canvas.setViewCenter(vr)
            updateZoomLabel(canvas, zoomLabel)

            zooming = false
        }

        canvas.addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) {
            }

            override fun mouseReleased(e: MouseEvent) {}

            // Records the press in the drag controller, which later supplies the button and the
            // deltas for mouseDragged.
            override fun mousePressed(e: MouseEvent) {
                dragController.pressed(e)
            }

            // A click is turned into model coordinates before it is passed on. Nothing happens
            // while clickListener is null.
            override fun mouseClicked(e: MouseEvent) {
                if (clickListener != null) {
                    // Click on canvas
                    val pt = canvas.toModel(e.point)
                    clickListener!!.clicked(pt.x, pt.y)
                }
            }
        })

        try {
            robot = Robot()
        } catch (e1: AWTException) {
            e1.printStackTrace()
        }

        canvas.addMouseMotionListener(object : MouseMotionAdapter() {

            // Shows the cursor position in model space, with two decimals and a space in place of
            // a plus sign.
            private fun updatePositionLabel(e: MouseEvent) {

                try {
                    val pt = canvas.toModel(e.point)

                    positionLabel.text = String.format(
                        Messages.identity(" [% 8.2f ,% 8.2f ]"),
                        pt.x, pt.y
                    )
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }

            override fun mouseMoved(e: MouseEvent) {
                updatePositionLabel(e)
            }

            // Every drag updates the controller and the position label, even when dragMode blocks
            // panning.
            override fun mouseDragged(e: MouseEvent) {
                try {
                    dragController.dragged(e)

                    updatePositionLabel(e)

                    if (dragMode == 2) {
                        return
                    }

                    if (dragController.state.getButton() == MouseEvent.BUTTON1 && (dragMode == 1 || GuiUtils.isKeyDown(
                            KeyEvent.VK_SPACE
                        ))) {


                        val vp = scrollPane.viewport
                        val vsize = vp.size
                        val vr = vp.viewPosition

                        // The view moves against the drag. For example, a view position of
                        // (100,50) with dx 10 and dy −5 gives (90,55).
                        val cx = vr.x - dragController.getDx()
                        val cy = vr.y - dragController.getDy()


                        var resultX = cx
                        var resultY = cy

                        // Stops the view from moving past the left or top edge, or past the right
                        // or bottom edge of the canvas.
                        if (resultX < 0) {
                            resultX = 0
                        } else if (resultX + vsize.width > canvas.width) {
                            resultX = canvas.width - vsize.width
                        }

                        if (resultY < 0) {
                            resultY = 0
                        } else if (resultY + vsize.height > canvas.height) {
                            resultY = canvas.height - vsize.height
                        }

                        val p = Point(resultX, resultY)
                        vp.viewPosition = p

                        // Passes the shift that really took place, which is smaller than the drag
                        // delta when clamping stopped the view.
                        dragController.translate(-(vr.x-resultX), -(vr.y - resultY))
                        repaint()

                        // 同じサイズのものにも適用
                        val l = siblings.size
                        // Siblings get the same position p as this viewer; it is not clamped again
                        // to their own canvas sizes.
                        var i = 0
                        while (i < l) {
                            val view = siblings[i]
                            val vp2 = view.scrollPane.viewport
                            vp2.viewPosition = p
                            view.scrollPane.repaint()
                            i++
                        }
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
        })

        // All wheel handling is in handleWheelZoom, which returns early unless the mode allows it.
        canvas.addMouseWheelListener listener@{ e ->
            handleWheelZoom(e)
        }

        // Lets the panel take keyboard focus so its key listener can receive events.
        setFocusable(true)

        layout = BorderLayout()
        add(scrollPane, BorderLayout.CENTER)
        add(southPane, BorderLayout.SOUTH)

        // Sizes and centres the canvas before the first label update, so the label shows the
        // starting zoom.
        canvas.updateCanvasSize()
        canvas.centerCanvas()

        updateZoomLabel(canvas, zoomLabel)

        // 画面を最後にもう一度整理。
        UtThread.invokeLater(1000) {
            // ペインのサイズに変化があったら、スクロールは調整。
            // この方法であればどのタイミングであっても中心のままだろう。

            val cs = scrollPane.bounds

            // cs holds the bounds from one second after start. On each resize, the visible rect
            // shifts by half the size change to keep the centre fixed. For example, a width change
            // from 800 to 900 gives dx = 50, and the rect moves 50 px left.
            scrollPane.addComponentListener(object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent) {
                    try {
                        val nb = scrollPane.bounds

                        // サイズが大きくなる、小さくなるの間は、なるべく中心をずらさないようにしたい。
                        if (scrollPane.isShowing) {
                            val dx = (nb.width - cs.width) / 2
                            val dy = (nb.height - cs.height) / 2

                            val r = canvas.visibleRect
                            r.translate(-dx, -dy)
                            canvas.scrollRectToVisible(r)
                        }

                        // Updated even when the pane is hidden, so the next resize is measured
                        // from the latest size.
                        cs.setBounds(nb)
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                }
            })
        }
    }

    /**
     * Zooms only in wheel mode 2 with no Alt, Ctrl or Shift held. It then zooms this canvas and
     * every sibling at one anchor point.
     */
    private fun handleWheelZoom(e: MouseWheelEvent) {
        try {
            if (wheelMode != 2) {
                return
            }

            if (e.isAltDown || e.isControlDown || e.isShiftDown) {
                return
            }

            // d is the wheel rotation limited by TemplateUtil. Its sign picks zoom in or out and
            // also feeds clampZoom.
            val d = TemplateUtil.clampWheelRotation(e)

            val mouse_loc_Casu = e.point

            val mouse_loc_offset = Point()

            val zb = canvas.getBaseScale()
            val nz = canvas.getZoom()

            // nz2 is the new zoom. rr is its ratio to the base scale, which is used below to scale
            // the cursor move.
            val nz2 = TemplateUtil.clampZoom(nz, zb, d)
            val rr = nz2 / zb

            val vr = canvas.visibleRect
            // センタリングがずれないための処理
            val cv_cx = vr.x + vr.width / 2
            val cv_cy = vr.y + vr.height / 2

            // The anchor moves 1/s of the way from the cursor toward the view centre, using
            // integer division. For example, a centre x of 400, a mouse x of 100 and s = 15 give
            // rdx = 20. Zooming out uses the smaller 1/30 share.
            val s = if (d < 0) 30 else 15

            var rdx = (cv_cx - mouse_loc_Casu.x) / s
            var rdy = (cv_cy - mouse_loc_Casu.y) / s

            // Moves the system pointer by half of rdx scaled by rr, in screen coordinates. For
            // example, rdx 20 with rr 2 gives dx 40, so the pointer moves 20 px.
            try {

                val main_panel_location_on_screen = canvas.locationOnScreen

                val robot = Robot()

                val mcx = main_panel_location_on_screen.x + mouse_loc_Casu.x
                val mcy = main_panel_location_on_screen.y + mouse_loc_Casu.y

                val dx = rdx * rr
                val dy = rdy * rr

                robot.mouseMove(mcx + (dx / 2).toInt(), mcy + (dy / 2).toInt())
            } catch (e1: AWTException) {
                e1.printStackTrace()
            }

            // When zooming out, the anchor moves away from the centre instead of toward it.
            if (d < 0) {
                rdx = -rdx
                rdy = -rdy
            }

            // For example, when zooming in, a mouse x of 100 with rdx 20 puts the anchor at x 120.
            mouse_loc_offset.x = mouse_loc_Casu.x + rdx
            mouse_loc_offset.y = mouse_loc_Casu.y + rdy

            canvas.zoomAt(mouse_loc_offset, nz2.toDouble())


            updateZoomLabel(canvas, zoomLabel)

            // 同じサイズのものにも適用
            val l = siblings.size
            // Siblings zoom at the same anchor point in their own canvases and get the same zoom
            // value.
            for (i in 0 until l) {
                val view = siblings[i]
                view.canvas.zoomAt(mouse_loc_offset, nz2.toDouble())
                view.scrollPane.repaint()

            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

    }

    /**
     * The percent is zoom × base scale × 100, with the fraction dropped. For example, 0.333 × 1.5
     * × 100 = 49.95 shows as 49.
     */
    private fun updateZoomLabel(w1: TransformPanel, label: JLabel) {

        // 小数点以下は切り捨て
        val percent = (w1.getZoom() * w1.getBaseScale() * 100).toInt()

        label.text = String.format(Messages.translate("CORE-0165"), percent)
    }

    /**
     * Does nothing while statusLabel is null; otherwise StatusLabelUtil applies the text and mode.
     */
    override fun setStatus(text: String, mode: Int) {
        val label = statusLabel
        if (label != null) {
            StatusLabelUtil.setStatus(label, text, mode)
        }
    }

    companion object {
        /**
         * Zoom steps that the zoom-in and zoom-out buttons step through.
         */
        val zoomLevels = TemplateUtil.ZOOM_STEPS

        /**
         * Read once from the theme when the companion is first used, then shared by all viewers.
         */
        private val textColor: Color = FlatLaFCommon.getTheme().getTextColor()

        private val zoomInIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ZoomPlus_24x24_Default.png"))
        private val zoomOutIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ZoomMinus_24x24_Default.png"))
        private val fitIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FitToScreen_24x24_Default.png"))
        private val centerIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/CenterCanvas_24x24_Default.png"))
        private val oneByOneIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/OneByOneScreen_24x24_Default.png"))
    }
}
