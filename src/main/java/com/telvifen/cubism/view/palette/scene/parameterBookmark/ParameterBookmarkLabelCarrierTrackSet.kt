package com.telvifen.cubism.view.palette.scene.parameterBookmark

import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.CustomListKeyObject
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.IParameterBookmarkHolder
import com.telvifen.type.CTrackGuid

/**
 * ブックマークラベルを持つトラックの集まり: the bookmark labels of all the tracks of [scene] that carry
 * them ([IParameterBookmarkHolder]), read and changed through this set so that they follow the
 * tracks of the scene.
 */
@Suppress("DEPRECATION")
class ParameterBookmarkLabelCarrierTrackSet(private val scene: CSceneSource) {

    /**
     * Read from the scene each time, so tracks that were added or removed are seen at once.
     */
    private val holders: List<IParameterBookmarkHolder>
        get() = scene.allTracks.filterIsInstance<IParameterBookmarkHolder>()

    /** The labels of every track, track by track in the order of the scene. */
    val allKeyObjectList: List<CustomListKeyObject>
        get() = holders.flatMap { it.bookMarkLabelSet.labels }

    /** The labels of the track [trackGuid] (empty for a track that carries none). */
    fun getKeyObjectList(trackGuid: CTrackGuid): List<CustomListKeyObject> =
        (scene.getTrackSource(trackGuid) as? IParameterBookmarkHolder)?.bookMarkLabelSet?.labels?.toList() ?: emptyList()

    /** Takes out the labels of the track [trackGuid], as an edit that can be undone. */
    fun removeTrack(trackGuid: CTrackGuid) {
        // Tracks that carry no labels are left alone.
        if (scene.getTrackSource(trackGuid) is IParameterBookmarkHolder) scene.handler.removeLabels(trackGuid)
    }
}
