/*
 * Inserts a guide image track row at a caller-chosen index when invoked. It adds a row panel and
 * an edit panel, registers the source under a parent group and refreshes the scene.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Group_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_GuideImage_Source
import com.telvifen.cubism.view.palette.timeline.insidePanel.track.TrackRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.track.TrackRowPanel

internal class AddTrackRow(
    private val source: CMvTrack_GuideImage_Source,
    private val palette: InternalCtrl_TimelinePalette,
    private val index: Int,
    private val mvTrackGroupSource: CMvTrack_Group_Source?
) : () -> Unit {

    override fun invoke() {
        addTrackRow()
    }

    private fun addTrackRow() {
        val editPanel = TrackRowEditPanel(source)
        // The row panel and the edit panel are inserted at the same index, so each row lines up
        // with its edit panel.
        palette.trackPanel.add(
            TrackRowPanel(source, editPanel, palette),
            index
        )
        palette.editPanel.add(editPanel, index)
        palette.editPanel.revalidate()
        palette.trackPanel.revalidate()
        // A null group places the track under the scene's root track, which is where
        // AddImageTrackRow always puts its tracks.
        val groupSource = mvTrackGroupSource ?: palette.sceneSource.getRootTrack()
        // The same index is passed on, so the model position matches the panel position: index 2
        // puts the track third in both.
        palette.addTrack(groupSource, source, index, true)
        palette.refreshScene()
    }
}
