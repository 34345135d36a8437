package jp.lanlanex.movie.core

/**
 * A playing instance of a [MovieSource]: where it is, how much it counts when several tracks
 * play at once, and who hears of it.
 */
abstract class MovieTrack {
    /** Higher priority tracks are served first. */
    abstract fun getPriority(): Int

    /** The share of the output this track gets (1 is full). */
    abstract fun getWeight(): Double

    /** Moves the track to [position] seconds. */
    abstract fun setPosition(position: Double)

    /**
     * A track holds at most one listener; null detaches it.
     */
    abstract fun setCallback(callback: TrackCallback?)
}
