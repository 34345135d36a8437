package com.telvifen.cubism.view.gl.SGFramework.Panel

import com.telvifen.cubism.view.gl.SGFramework.Layout.SGLayoutHelper
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * タブの並び: the strip above the views of a tab box, one tab ([SGViewArea.tabBtn]) per view
 * area. It lies over the view panel, at the top of the box's bounds.
 */
class SGTabButtonsPanel(val viewTabBox: SGViewTabBox?) {

    /** The Swing component of the strip. */
    val component: JComponent = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
        background = FlatLaFCommon.theme.panelBackground()
        addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent) {
                // Both checks are needed because isPopupTrigger is true on release on some
                // platforms and on press on others.
                if (e.isPopupTrigger || SwingUtilities.isRightMouseButton(e)) showPopup(this@apply, e.x, e.y)
            }
        })
    }

    /** The strip's bounds in 0..1 coordinates of the view panel. */
    var bounds01onComp: GRectF = GRectF()
        internal set

    /** The tabs anew: titles, the selected one and their handlers. */
    internal fun rebuild() {
        // Cleared first, so a strip without a box stays empty.
        component.removeAll()
        val box = viewTabBox ?: return
        for (area in box.contentAreas) {
            val tab = area.tabBtn
            tab.text = area.viewContext__testImpl?.contextName ?: ""
            tab.isSelected = area === box.activeArea
            // The handlers are replaced on each rebuild, with the current area and box captured.
            tab.onSelect = { box.select(area) }
            tab.onClose = {
                val context = area.viewContext__testImpl
                if (context != null) SGLayoutHelper.Commands.closeTab(box.manager, context)
            }
            tab.onPopup = { c, x, y ->
                val p = SwingUtilities.convertPoint(c, x, y, component)
                showPopup(component, p.x, p.y)
            }
            component.add(tab.component)
        }
        component.revalidate()
        component.repaint()
    }

    private fun showPopup(c: JComponent, x: Int, y: Int) {
        val box = viewTabBox ?: return
        val panel = box.manager.mainViewPanel
        val p = SwingUtilities.convertPoint(c, x, y, panel.jComponent)
        // The position is passed as a 0..1 fraction of the view panel. For example, x 300 on a
        // 600-wide panel gives 0.5. maxOf(1, …) avoids dividing by a zero size.
        box.showPopupMenu(panel, GVector2(p.x.toFloat() / maxOf(1, panel.jComponent.width), p.y.toFloat() / maxOf(1, panel.jComponent.height)))
    }
}
