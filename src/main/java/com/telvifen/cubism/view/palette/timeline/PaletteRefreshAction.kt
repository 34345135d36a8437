package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.ui.MotionSyncPresetDialog
import jp.lanlanex.ui.event.UiEvent
import java.io.File

/**
 * Built from a mouse handler, it opens the motion sync preset dialog over the controller's window;
 * the event may be null. Built from a palette with files and items, it applies that list update.
 */
class PaletteRefreshAction :
    Function1<UiEvent?, Unit>, () -> Unit {
    private lateinit var handler: TimelineMouseHandler
    private lateinit var palette: InternalCtrl_TimelinePalette
    private lateinit var files: List<File>
    private lateinit var items: List<Any>

    constructor(handler: TimelineMouseHandler) {
        this.handler = handler
    }

    internal constructor(
        palette: InternalCtrl_TimelinePalette,
        files: List<File>,
        items: List<Any>,
    ) {
        this.palette = palette
        this.files = files
        this.items = items
    }

    override fun invoke(event: UiEvent?) {
        MotionSyncPresetDialog
            .show(this.handler.controller.window)
    }

    /**
     * Exposed so callers can apply the list update directly without going through invoke.
     */
    fun applyChanges() {
        InternalCtrl_TimelinePalette.updateLists(palette, files, items)
    }

    override fun invoke() {
        applyChanges()
    }
}
