package com.telvifen.cubism.view.gl.SGFramework

import com.jogamp.opengl.GL
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.gl.SGFramework.Layout.SGLayoutHelper
import com.telvifen.cubism.view.gl.SGFramework.Layout.SGLayoutHelperAction
import com.telvifen.cubism.view.gl.SGFramework.Layout.SGLayoutPanel
import com.telvifen.cubism.view.gl.SGFramework.Panel.SGViewArea
import com.telvifen.cubism.view.gl.SGFramework.Panel.SGViewTabBox
import com.telvifen.cubism.view.gl.render.CanvasView
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.shader.BufferHelper
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.view.glWrapper.GLJPanelWrapper
import com.telvifen.type.CColor
import com.telvifen.type.CRect
import com.telvifen.ui.event.CInputEvent
import com.telvifen.util.log.AppLogger
import java.awt.event.MouseEvent

/**
 * ビューウインドウの管理: the views (view areas) of a view window ([SGFrameworkWindow]) in tab
 * boxes laid out on its panel ([layoutRoot]). It draws the selected view of every tab box and
 * passes the panel's input to the view under the pointer.
 */
open class SGViewWindowManager(val completePack: CECompletePack, private val window: SGFrameworkWindow) {

    /** The layout of the tab boxes (at least one box, maybe empty). */
    var layoutRoot: SGLayoutPanel = SGLayoutPanel(SGViewTabBox(this))

    val mainViewPanel: GLJPanelWrapper
        get() = window.glPanel()

    // A tab being dragged onto another box: the box, the side to split (null: join the box), the
    // dragged object and where the drag is shown.
    var targetViewTabBox: SGViewTabBox? = null
    var targetViewTabBoxDirection: SGLayoutHelper.Direction? = null
    var selectedObject: Any? = null
    var posDragDummyPalette: GVector2? = null

    /** The tab box that receives the drag in progress (the one pressed on). */
    private var capturedBox: SGViewTabBox? = null

    init {
        // The tab of the view that becomes current is the one shown in its box; the timeline
        // follows it and the window is laid out again (SGLayoutHelperAction).
        completePack.addCurrentViewContextChanged { _, view ->
            if (view?.viewArea in getViewAreas()) bringCurrentViewContextToFront()
            SGLayoutHelperAction(this)()
        }
    }

    fun tabBoxes(): List<SGViewTabBox> = layoutRoot.tabBoxes()

    fun getViewAreas(): List<SGViewArea> = tabBoxes().flatMap { it.contentAreas }

    fun createViewArea__testImpl(): SGViewArea = SGViewArea.create(this)

    /**
     * ビューを追加する: [viewArea] becomes a tab of the box of [layoutPanel] (none: the box of the
     * current view, else the first box), or, with [split], of a new box beside it (a narrow one
     * with [isCompactSize]). With [isCurrent] its tab is the selected one; [addToEnd] puts the tab
     * last, else after the selected one; [update] lays the window out at once. [isModeling] tells
     * a modeling view (placed the same way).
     */
    fun addViewArea(
        layoutPanel: SGLayoutPanel?,
        viewArea: CanvasView,
        isModeling: Boolean,
        isCurrent: Boolean = true,
        isCompactSize: Boolean = false,
        update: Boolean = true,
        addToEnd: Boolean = true,
        split: Boolean = false
    ) {
        // Only an SGViewArea is accepted; any other CanvasView throws here.
        val area = viewArea as SGViewArea
        val current = completePack.currentViewContext?.viewArea as? SGViewArea
        val target = layoutPanel
            ?: current?.tabbedBox?.let { layoutRoot.find(it) }
            ?: layoutRoot.find(tabBoxes().first())!!
        val box: SGViewTabBox
        if (split) {
            box = SGViewTabBox(this)
            box.addContent(area)
            SGLayoutHelper.LayoutOps.insertBeside(this, target, SGLayoutPanel(box), SGLayoutHelper.Direction.RIGHT, if (isCompactSize) 0.4f else 1f)
        } else {
            // A panel holding no box itself passes the tab to the first box beneath it.
            box = target.tabBox ?: target.tabBoxes().first()
            val previous = box.activeArea
            // With addToEnd off, the tab goes right after the selected one; in an empty box (index
            // -1) it goes at 0.
            box.addContent(area, if (addToEnd) -1 else box.selectedIndex + 1)
            // addContent always selects the new tab, so the previous one is selected again. In an
            // empty box the new tab stays selected even with isCurrent off.
            if (!isCurrent && previous != null) box.internal_setActive(previous)
        }
        if (update) updateLayout()
    }

    /** The tab of the current view is selected in its box. */
    fun bringCurrentViewContextToFront() {
        // With no current view, or one not in an SGViewArea, nothing changes and no layout runs.
        val area = completePack.currentViewContext?.viewArea as? SGViewArea ?: return
        area.tabbedBox?.internal_setActive(area)
        updateLayout()
    }

    /** The tab box at [v] (0..1 coordinates of the panel), null outside every box. */
    fun getActiveCEViewTabboxInNDC(v: GVector2): SGViewTabBox? = tabBoxes().firstOrNull { v in it.getBounds01onComp() }

    /** Lays the tab boxes out on the panel again and shows the result. */
    fun updateLayout() {
        // The order matters: the strips are placed from the new bounds, then rebuilt for the
        // current tabs.
        layoutBoxes()
        window.syncHeaders(tabBoxes())
        tabBoxes().forEach { it.tabButtonsPanel.rebuild() }
        mainViewPanel.repaint()
    }

    internal fun layoutBoxes() {
        val c = mainViewPanel.jComponent
        layoutRoot.layout(CRect(0, 0, c.width, c.height), c.width, c.height)
    }

    /** Draws the selected view of every tab box in its rectangle. */
    internal fun render(rc: RenderContext) {
        val gl = rc.gl
        val panel = mainViewPanel
        // The whole panel is cleared first, so any place no view draws on shows the background
        // colour.
        BufferHelper.clearColor(gl, CColor(SGColors.ViewBackground.toARGB()))
        gl.glClear(GL.GL_COLOR_BUFFER_BIT or GL.GL_DEPTH_BUFFER_BIT)
        for (box in tabBoxes()) {
            val area = box.activeArea ?: continue
            val vp = box.viewAreaViewport
            // A box too small for more than its header draws nothing.
            if (vp.width <= 0 || vp.height <= 0) continue
            val d = ViewportHelper.toDeviceViewport(panel, vp)
            gl.glEnable(GL.GL_SCISSOR_TEST)
            // The scissor keeps each view's drawing, clears included, inside its own rectangle.
            gl.glScissor(d.x, d.y, d.width, d.height)
            gl.glViewport(d.x, d.y, d.width, d.height)
            area.render3d(rc, vp, vp)
        }
        // Scissor off and a full-panel viewport leave the GL state as it was for whatever draws
        // next.
        gl.glDisable(GL.GL_SCISSOR_TEST)
        val full = panel.screenBounds
        gl.glViewport(0, 0, full.width, full.height)
    }

    /**
     * Input of the panel: a press makes the view under the pointer current; the events of a drag go
     * to the view it started on; a release also ends the tab operations of the view.
     */
    internal fun onInputEvent(event: CInputEvent) {
        val mouse = event.inputEvent as? MouseEvent ?: return
        // During a drag the box pressed on gets every event, even outside it; otherwise the box
        // under the pointer does. Events outside every box are dropped.
        val box = capturedBox ?: tabBoxes().firstOrNull { mouse.point in it.bounds } ?: return
        val area = box.activeArea
        if (mouse.id == MouseEvent.MOUSE_PRESSED) {
            capturedBox = box
            val context = area?.viewContext__testImpl
            // Only a different context is assigned, so a press on the current view does not set it
            // again.
            if (context != null && completePack.currentViewContext !== context) completePack.currentViewContext = context
        }
        // The view sees the release itself before mouseReleased runs.
        area?.internal_inputEvent(event)
        if (mouse.id == MouseEvent.MOUSE_RELEASED) {
            capturedBox = null
            val c = mainViewPanel.jComponent
            // The pointer is passed in 0..1 panel coordinates: (400, 300) on an 800x600 panel
            // gives (0.5, 0.5); at least 1 avoids dividing by zero.
            area?.mouseReleased(event, GVector2(mouse.x.toFloat() / maxOf(1, c.width), mouse.y.toFloat() / maxOf(1, c.height)))
        }
    }

    /** デバッグ: the layout, its tab boxes and their views in the log. */
    fun _debugShowAllSGObject() {
        fun dump(panel: SGLayoutPanel, indent: String) {
            AppLogger.info("$indent$panel ${panel.bounds}")
            panel.tabBox?.contentAreas?.forEach { AppLogger.info("$indent  $it : ${it.viewContext__testImpl?.contextName}") }
            panel.children.forEach { dump(it, "$indent  ") }
        }
        dump(layoutRoot, "")
    }
}
