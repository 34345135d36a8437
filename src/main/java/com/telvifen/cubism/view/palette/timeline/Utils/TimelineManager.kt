package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.view.palette.timeline.InternalCtrl_TimelinePalette
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowEditPanel

/**
 * Access of the attribute rows to the timeline palette and its state.
 */
object TimelineManager {
    /**
     * Throws while no palette is registered.
     */
    fun getController(): InternalCtrl_TimelinePalette = TimelineState.palette

    /**
     * 0 while no scene is shown.
     */
    fun getCurrentFrame(): Int = TimelineState.currentFrame

    /** Edit rows of the shy rows. */
    fun getShyPanels(): MutableList<ARowEditPanel> = TimelineState.shyRows

    /** True while the rows keep their values during playback. */
    fun isUpdateSuppressed(): Boolean = TimelineState.followsPlayback

    /**
     * redraw(true) also lays out the timeline rows; the root pane repaint covers the rest of the
     * window around the palette.
     */
    fun repaintAll() {
        TimelineState.redraw(true)
        TimelineState.palette.rootPane().repaint()
    }

    /** The shy button of a row was released: the shy state no longer spreads. */
    fun applyShyDragState(state: Boolean?) = TimelineState.setShyDragState(state)

    /** The freeze button of a row was released: the freeze state no longer spreads. */
    fun applyFreezeDragState(state: Boolean?) = TimelineState.setFreezeDragState(state)
}
