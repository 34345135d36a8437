package com.telvifen.cubism.doc.animation

import com.telvifen.cubism.doc.animation.movie.track.TrackSelection
import com.telvifen.cubism.doc.selection.ACGuidSelector
import com.telvifen.cubism.view.context.boundingBox.CBoundingBox_forScene
import com.telvifen.doc.selection.ISelection

/**
 * The selected tracks of a scene document, in selection order.
 */
class CTrackSelector(val doc: CSceneDocument) : ACGuidSelector<TrackSelection>(), Iterable<TrackSelection> {

    /** The box around the selected tracks on the scene's canvas; hidden until shown again ([CBoundingBox_forScene.temporaryHiding]). */
    override val boundingBox: CBoundingBox_forScene = CBoundingBox_forScene()

    /** Only selections of tracks of this document's scene are valid. */
    override fun validateSelectedItem(selection: ISelection): Boolean =
        selection is TrackSelection && doc.sceneSource.getTrackSource(selection.track.guid) != null

    /**
     * Iterates the selected tracks in the order getSelected gives them, so the selector can be
     * used directly in a for loop.
     */
    override fun iterator(): Iterator<TrackSelection> = getSelected().iterator()
}
