package com.telvifen.cubism.doc.animation.movie.track

/**
 * A sound track to play, with the scene track it is heard through when it belongs to a scene
 * shown by a scene track (null for a sound track of the scene itself).
 */
class SoundTrackItem(private val track: CMvTrack_JavaSoundTrack_Source, val sceneTrack: CMvTrack_Scene_Source?) {

    /**
     * The sound track itself. Frames are mapped through sceneTrack and pass unchanged when it is
     * null.
     */
    fun source(): CMvTrack_JavaSoundTrack_Source = track

    /** The frame of the sound's own scene that [frame] of the playing scene corresponds to. */
    fun toSourceFrame(frame: Int): Int = sceneTrack?.toResourceFrame(frame) ?: frame
}
