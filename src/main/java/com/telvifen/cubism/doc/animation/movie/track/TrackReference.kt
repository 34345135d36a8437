package com.telvifen.cubism.doc.animation.movie.track

/**
 * How a scene is reached when its tracks are updated: directly, or through a scene track of
 * another scene, whose time remapping can dictate the time (in seconds) shown instead of the
 * frame.
 */
class TrackReference(
    /** The scene track the scene is shown through; null for a scene shown directly. */
    val sceneTrack: CMvTrack_Scene_Source? = null,
    private val overrideTimeSec: Double? = null
) {
    /** The time to show in seconds, or null to follow the frame. */
    fun overrideTime(): Double? = overrideTimeSec

    /**
     * One shared instance. Both values are read-only, so nothing can change it through this
     * reference.
     */
    companion object {
        /** A scene shown directly, following the frame. */
        val direct = TrackReference()
    }
}
