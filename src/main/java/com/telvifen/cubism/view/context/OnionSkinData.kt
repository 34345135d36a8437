package com.telvifen.cubism.view.context

import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source

/**
 * Pairs a model source track with a frame position.
 */
data class OnionSkinData(val track: CMvTrack_Live2DModel_Source, val framePos: Int) {
    /** The track whose form animation is shown. */
    fun getSource(): CMvTrack_Live2DModel_Source = track

    fun getFrame(): Int = framePos
}
