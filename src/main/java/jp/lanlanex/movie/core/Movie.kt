package jp.lanlanex.movie.core

import jp.lanlanex.movie.audio.AudioClip
import jp.lanlanex.movie.core.audio.AudioBuffer

/** An opened movie or sound file, read through its [source]. */
open class Movie(val source: MovieSource) : AudioClip {

    /** The decoded sound, or null when the movie has none. */
    open fun getAudioBuffer(): AudioBuffer? = null

    /**
     * Reads the length from the source on each call, so it fails as the source does; a MovieFile
     * throws here until it is loaded.
     */
    @Throws(MovieException::class)
    override fun durationSeconds(): Double = source.getDuration()

    /** Closes the movie; it cannot be read afterwards. */
    @Throws(MovieException::class)
    open fun close() {
        // Only the source is disposed; the Movie object itself holds nothing else to release.
        source.dispose()
    }
}
