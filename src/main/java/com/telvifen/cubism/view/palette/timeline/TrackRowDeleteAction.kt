/*
 * Clears a track's row from the timeline: it calls the controller's addTrack with false at the
 * track's current position, detaches the row and edit panels, rebuilds and revalidates the
 * palette, then resets scene state.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.CSceneEditMode
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.insidePanel.ATrackRowPanel
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.event.ActionEventWrapper

class TrackRowDeleteAction(
    private val handler: TimelineMouseHandler,
    private val track: ICMvTrack_Source,
    private val panel: ATrackRowPanel,
) : Function1<ActionEventWrapper, Unit> {
    override fun invoke(event: ActionEventWrapper) {
        // getChildPos supplies the track's own index under its parent, and the !! requires the
        // track to have a parent.
        this.handler.controller
            .addTrack(this.track.parent!!, this.track, this.track.parent!!.getChildPos(this.track), false)
        // A row wrapped in a CHBox is removed together with its box.
        if (this.panel.parent is CHBox) {
            // The wrapping box is removed from its own parent; otherwise only the panel is removed
            // from its direct parent.
            this.panel.parent?.parent?.remove(this.panel.parent!! as CWidget)
        } else {
            this.panel.parent?.remove(this.panel as CWidget)
        }

        val infoPanel = this.panel.absTrackRowEditPanel
        // The edit panel must still be attached, or the !! throws.
        infoPanel.parent!!.remove(infoPanel as CWidget)
        // The rows are reset before the body and header are revalidated, so the layout pass works
        // on the rebuilt rows.
        TimelineState.palette.resetRows()
        TimelineState.palette.body.revalidate()
        TimelineState.palette.header.revalidate()

        (TimelineState.palette.viewContext as? CEViewContext_SceneView?)?.resetSceneInstance()
        (TimelineState.document.currentEditMode as? CSceneEditMode)?.selector?.clearSelection()
        // The inspector is refreshed last, after the scene instance is reset and the selection is
        // cleared.
        this.handler.controller.pack.updateInspector()
    }
}
