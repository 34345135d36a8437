/*
 * Inserts an image track at the top of the timeline when invoked. It pairs a new edit panel with a
 * track row panel, registers the source under the scene's root track and refreshes the scene.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Image_Source
import com.telvifen.cubism.view.palette.timeline.insidePanel.track.TrackRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.track.TrackRowPanel

internal class AddImageTrackRow(
    private val source: CMvTrack_Image_Source,
    private val palette: InternalCtrl_TimelinePalette
) : () -> Unit {

    override fun invoke() {
        addImageTrackRow()
    }

    private fun addImageTrackRow() {
        val editPanel = TrackRowEditPanel(source)
        // The row panel and its edit panel both go in at index 0, so the two panels keep their
        // rows in the same order.
        palette.trackPanel.add(TrackRowPanel(source, editPanel, palette), 0)
        palette.editPanel.add(editPanel, 0)
        palette.editPanel.revalidate()
        palette.trackPanel.revalidate()
        palette.addTrack(palette.sceneSource.getRootTrack(), source, 0, true)
        palette.refreshScene()
    }

}
