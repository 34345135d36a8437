package com.telvifen.cubism.doc.animation

import com.telvifen.cubism.doc.animation.movie.track.TrackSelection
import com.telvifen.cubism.doc.selection.ACGuidSelector
import com.telvifen.doc.selection.Dirtyable
import com.telvifen.doc.selection.ISelection

/**
 * The selected tracks of a scene document, in selection order.
 */
class CTrackSelector(val doc: CSceneDocument) : ACGuidSelector<TrackSelection>(), Iterable<TrackSelection> {

    /**
     * Tracks have no bounding box on the canvas; this only records that the selection changed and
     * whether the box is hidden ([SelectionBox.temporaryHiding]).
     */
    override val boundingBox: SelectionBox = SelectionBox()

    class SelectionBox : Dirtyable {
        private var dirty = true

        /** Hidden until this is cleared. */
        var temporaryHiding: Boolean = false

        override fun isAvailable(): Boolean = !dirty && !temporaryHiding
        override fun setDirty() {
            dirty = true
        }
    }

    /** Only selections of tracks of this document's scene are valid. */
    override fun validateSelectedItem(selection: ISelection): Boolean =
        selection is TrackSelection && doc.sceneSource.getTrackSource(selection.track.guid) != null

    override fun iterator(): Iterator<TrackSelection> = getSelected().iterator()
}
