/*
 * Puts the timeline palette into the main window's dock as a tab. The tab's widget comes from a CX
 * layout loaded by the inner loader, which places the palette's root pane at the centre of its
 * main container. The palette is built once with the tab, and other views reach it through
 * timelineView.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.view.palette.PaletteTab
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.dock.CPaletteId
import app.text.Messages

/**
 * Palette tab of the timeline: the palette ([InternalCtrl_TimelinePalette]) in the dock of the main
 * window.
 */
class CEPaletteCtrl_Timeline(val mainFrameCtrl: CEMainFrameCtrl, val appCtrl: CEAppCtrl) : PaletteTab {

    /**
     * Built with the tab; its init registers it with TimelineState and builds the rows and tool
     * bar.
     */
    private val palette = InternalCtrl_TimelinePalette(mainFrameCtrl, appCtrl)

    private val viewCtrl = ViewCtrlTimeline()

    override val paletteId: CPaletteId = CPaletteId("timeline")

    override val name: String = Messages.identity("Timeline")

    override val widget: CWidget
        get() = viewCtrl.cxRoot as CWidget

    override val isAvailable: Boolean = true

    override val tooltip: String? = null

    /** The palette the other views update (update, repaint, reinit). */
    fun timelineView(): InternalCtrl_TimelinePalette = palette

    inner class ViewCtrlTimeline : CXLoadable("CEPaletteCtrl_Timeline.cx") {
        @CX
        lateinit var mainContainer: CSimplePane

        override fun loadCX(): CWidget {
            val widget = super.loadCX() as CWidget
            // Runs after super.loadCX, which must already have set the @CX field mainContainer,
            // because reading a lateinit field before it is set throws.
            mainContainer.setCenter(palette.rootPane())
            return widget
        }
    }
}
