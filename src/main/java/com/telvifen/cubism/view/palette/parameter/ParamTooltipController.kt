package com.telvifen.cubism.view.palette.parameter

import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.window.PopupDialog
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities
import javax.swing.Timer

/**
 * Shows the full name of a parameter in a small window while the pointer rests on the name column
 * of its row in [paletteView] (see [TooltipShowAction]). Moving the pointer hides the window.
 */
class ParamTooltipController(val paletteView: ParameterPalette) {

    /** The window that shows the name. */
    val tooltipWindow = PopupDialog()

    private val label = CLabel(" ")

    private var lastMoveTime = 0L
    private var mouseEvent: MouseEvent? = null
    private var visibleFlag = false
    private var overPalette = false

    /** While locked (a row is being dragged, say), no name is shown. */
    var isLocked = false

    /** Whether names are shown on hover at all. */
    var isHoverEnabled = true

    /**
     * Ticks every 200 ms from init until dispose; each tick runs a new TooltipShowAction on this
     * controller.
     */
    private val timer = Timer(200) { TooltipShowAction(this).invoke() }

    init {
        label.padding = CInsets(2, 4, 2, 4)
        // Not focusable, so showing the name never takes focus from the palette or its value
        // fields.
        tooltipWindow.jDialog.focusableWindowState = false
        tooltipWindow.contentPane = label
        // Events come from the rows panel or its children; onMove converts each to the panel's
        // coordinates.
        val rows = paletteView.panel.jComponent
        val mouse = object : MouseAdapter() {
            override fun mouseMoved(e: MouseEvent) = onMove(e)
            override fun mouseDragged(e: MouseEvent) = onMove(e)
            override fun mouseEntered(e: MouseEvent) {
                overPalette = true
                onMove(e)
            }

            // Leaving the panel hides the window at once, shown or not.
            override fun mouseExited(e: MouseEvent) {
                overPalette = false
                tooltipWindow.hide()
            }
        }
        rows.addMouseListener(mouse)
        rows.addMouseMotionListener(mouse)
        timer.start()
    }

    private fun onMove(e: MouseEvent) {
        lastMoveTime = System.currentTimeMillis()
        // Kept in the rows panel's coordinates, which findParamAt expects.
        mouseEvent = SwingUtilities.convertMouseEvent(e.component, e, paletteView.panel.jComponent)
        // Any movement hides a shown name; it is shown again only after visibleFlag is set through
        // setVisibleFlag.
        if (visibleFlag) {
            visibleFlag = false
            tooltipWindow.hide()
        }
    }

    /** A row under the pointer: its name and widget. */
    class HoveredRow(val parameterName: String?, val mainWidget: CWidget)

    /** The row under [event] (in the rows' coordinates); [groupsToo] lets group rows count. */
    private fun findParamAt(event: MouseEvent, groupsToo: Boolean): HoveredRow? =
        paletteView.allRows().firstOrNull { row ->
            val c = row.mainWidget.jComponent
            (groupsToo || row.getParameters().isNotEmpty()) && c.isShowing &&
                c.contains(SwingUtilities.convertPoint(paletteView.panel.jComponent, event.point, c))
        }?.let { HoveredRow(it.getParameterName(), it.mainWidget) }

    /**
     * Stops the timer first, which would otherwise keep ticking after the palette is gone.
     */
    fun dispose() {
        timer.stop()
        tooltipWindow.dispose()
    }

    companion object {
        private const val DIALOG_OFFSET_X = 4
        private const val DIALOG_OFFSET_Y = 2
        private const val DIALOG_PADDING_X = 12
        private const val DIALOG_HEIGHT = 22

        /**
         * Static accessors to the private state and to the size and offsets of the window.
         */
        fun lastMoveTime(c: ParamTooltipController): Long = c.lastMoveTime
        fun setVisibleFlag(c: ParamTooltipController, visible: Boolean) {
            c.visibleFlag = visible
        }

        fun mouseEvent(c: ParamTooltipController): MouseEvent? = c.mouseEvent
        fun findParamAt(c: ParamTooltipController, event: MouseEvent, groupsToo: Boolean): HoveredRow? = c.findParamAt(event, groupsToo)
        fun label(c: ParamTooltipController): CLabel = c.label

        /** The right edge of the name column, from the left of a row. */
        fun labelOffsetX(c: ParamTooltipController): Int = c.paletteView.nameLabelWidth()
        fun isLocked(c: ParamTooltipController): Boolean = c.isLocked
        fun isHoverEnabled(c: ParamTooltipController): Boolean = c.isHoverEnabled
        fun isOverPalette(c: ParamTooltipController): Boolean = c.overPalette
        fun dialogOffsetX(c: ParamTooltipController): Int = DIALOG_OFFSET_X
        fun dialogOffsetY(c: ParamTooltipController): Int = DIALOG_OFFSET_Y
        fun dialogPaddingX(c: ParamTooltipController): Int = DIALOG_PADDING_X
        fun dialogHeight(c: ParamTooltipController): Int = DIALOG_HEIGHT
    }
}
