package com.telvifen.cubism.view.gl.SGFramework.Panel

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.view.gl.SGFramework.ClippingMaskPool
import com.telvifen.cubism.view.gl.SGFramework.SGViewWindowManager
import com.telvifen.graphics3d.type.GMatrix23
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.view.glWrapper.GLJPanelWrapper
import com.telvifen.type.CRect
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

/**
 * タブボックス: view areas shown one at a time (the selected tab, [activeArea]) in a rectangle of
 * the view panel, under the strip of their tabs ([tabButtonsPanel]).
 */
class SGViewTabBox(val manager: SGViewWindowManager) {

    /** The view areas, in tab order. */
    val contentAreas = ArrayList<SGViewArea>()

    /** The selected tab (-1 while the box is empty). */
    var selectedIndex: Int = -1
        set(v) {
            // Any value is clamped into the tabs' range, so callers may pass -1 or the size (5
            // with 3 tabs selects 2); the tab strip is rebuilt on every assignment, even an
            // unchanged one.
            field = if (contentAreas.isEmpty()) -1 else v.coerceIn(0, contentAreas.size - 1)
            tabButtonsPanel.rebuild()
        }

    val activeArea: SGViewArea?
        get() = contentAreas.getOrNull(selectedIndex)

    val tabButtonsPanel = SGTabButtonsPanel(this)

    /** The box's rectangle on the view panel (logical pixels). */
    var bounds = CRect()
        private set

    /** Where the views are drawn: the bounds without the tab strip. */
    val viewAreaViewport: CRect
        get() {
            // The viewport starts below the rounded header height and its height never goes
            // negative: a box shorter than the header gets a viewport of height 0.
            val header = Math.round(ClippingMaskPool.Sizes.headerHeight())
            return CRect(bounds.x, bounds.y + header, bounds.width, maxOf(0, bounds.height - header))
        }

    /** From the coordinates of the view panel to those of the view area. */
    val componentToViewport: GMatrix23
        get() = GMatrix23().apply {
            val vp = viewAreaViewport
            // Example: with the viewport at (0, 24), the panel point (10, 30) maps to (10, 6).
            translate(-vp.x.toFloat(), -vp.y.toFloat())
        }

    val viewportToComponent: GMatrix23
        get() = GMatrix23().apply {
            val vp = viewAreaViewport
            translate(vp.x.toFloat(), vp.y.toFloat())
        }

    /** From the coordinates of the view panel to the view area's normalized device (-1..1, y up). */
    val componentToNormalizedDevice: GMatrix23
        get() = GMatrix23().apply {
            val vp = viewAreaViewport
            // At least 1 keeps an empty viewport from dividing by zero.
            val w = maxOf(1, vp.width).toFloat()
            val h = maxOf(1, vp.height).toFloat()
            // Example: viewport x 100, width 200: x 100 maps to -1 and x 300 to 1. Viewport y 50,
            // height 100: y 50 maps to 1 and y 150 to -1, so y is flipped.
            m11 = 2f / w
            m13 = -2f * vp.x / w - 1f
            m22 = -2f / h
            m23 = 2f * vp.y / h + 1f
        }

    val normalizedDeviceToComponent: GMatrix23
        get() = componentToNormalizedDevice.invert()

    /** Adds [area] as a tab (at [index], -1 for the end) and selects it. */
    fun addContent(area: SGViewArea, index: Int = -1) {
        area.internal_setup(this)
        // An index below 0 or past the end appends the tab.
        val i = if (index < 0 || index > contentAreas.size) contentAreas.size else index
        contentAreas.add(i, area)
        selectedIndex = i
    }

    internal fun internal_removeContent(area: SGViewArea) {
        val i = contentAreas.indexOf(area)
        // An area not in this box leaves it unchanged.
        if (i < 0) return
        // When the last tab is removed while selected, the index points past the end; the setter
        // clamps it to the new last tab, or -1 once none remain.
        contentAreas.removeAt(i)
        // The tab after a removed selected one takes its place.
        selectedIndex = if (i < selectedIndex) selectedIndex - 1 else selectedIndex
    }

    internal fun internal_setActive(area: SGViewArea) {
        val i = contentAreas.indexOf(area)
        // An area of another box is ignored.
        if (i >= 0) selectedIndex = i
    }

    /** Selects the tab of [area], whose view becomes the current one. */
    fun select(area: SGViewArea) {
        internal_setActive(area)
        // A view without a context leaves the current view as it is; the canvas is repainted
        // either way.
        area.viewContext__testImpl?.let { manager.completePack.currentViewContext = it }
        manager.completePack.repaintCanvas()
    }

    internal fun setBounds(rect: CRect, panelWidth: Int, panelHeight: Int) {
        bounds = CRect(rect)
        val w = maxOf(1, panelWidth).toFloat()
        val h = maxOf(1, panelHeight).toFloat()
        // The strip's height is the header height, not the box's, over the same panel size (at
        // least 1) used for its x and width.
        tabButtonsPanel.bounds01onComp = GRectF(rect.x / w, rect.y / h, rect.width / w, ClippingMaskPool.Sizes.headerHeight() / h)
    }

    /** The box's bounds in 0..1 coordinates of the view panel. */
    fun getBounds01onComp(): GRectF {
        val panel = manager.mainViewPanel.jComponent
        // This uses the panel's size now, not the size given to setBounds; the two agree only once
        // layout has run after a resize.
        val w = maxOf(1, panel.width).toFloat()
        val h = maxOf(1, panel.height).toFloat()
        return GRectF(bounds.x / w, bounds.y / h, bounds.width / w, bounds.height / h)
    }

    /** The tab box's menu at [vector] (0..1 coordinates of [mainPanel]); its items run commands. */
    fun showPopupMenu(mainPanel: GLJPanelWrapper, vector: GVector2) {
        val pack = manager.completePack
        val menu = JPopupMenu()
        for (command in listOf(ActionIds.ViewActions.closeView(), "CMD_CLOSE_OTHER_TABS", "CMD_COLLECT_TABS", "CMD_ADD_TAB", "CMD_RESET_WINDOW_LAYOUT")) {
            menu.add(JMenuItem(command).apply {
                addActionListener {
                    // Before the command runs, the selected view of this box becomes current, when
                    // it has a context.
                    activeArea?.viewContext__testImpl?.let { pack.currentViewContext = it }
                    pack.actionPerformed(command)
                }
            })
        }
        val c = mainPanel.jComponent
        // The 0..1 point is scaled to pixels: (0.5, 0.25) on an 800x600 panel shows the menu at
        // (400, 150).
        menu.show(c, Math.round(vector.x * c.width), Math.round(vector.y * c.height))
    }

    override fun toString(): String = "SGViewTabBox(${contentAreas.size} tabs)"
}
