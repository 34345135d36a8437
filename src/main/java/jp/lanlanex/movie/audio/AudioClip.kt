package jp.lanlanex.movie.audio

/** A piece of sound. */
interface AudioClip {
    /** The length in seconds. */
    fun durationSeconds(): Double
}
