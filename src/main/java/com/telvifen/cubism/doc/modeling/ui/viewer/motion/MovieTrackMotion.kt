/*
 * Movie-track motion holding an optional scene, track source, duration and frame rate, where a
 * frame matches only when it equals the frame rate truncated to Int.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.motion

import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.type.CSceneGuid

class MovieTrackMotion(
    val sceneGuid: CSceneGuid? = null,
    val trackSource: CMvTrack_Live2DModel_Source? = null,
    val duration: Int = 0,
    val fps: Double = 30.0
) : IndexedMotion {

    private var index: Int = 0

    override fun setIndex(index: Int) {
        this.index = index
    }

    override fun matches(frame: Int): Boolean {
        // With 30.0 only frame 30 matches, and 29.97 also truncates to 30.
        return fps.toInt() == frame
    }
}
