package jp.lanlanex.movie.core

import jp.telvifen.type_editor.LDRectF
import java.awt.image.BufferedImage

/** The media behind a [Movie]: its pictures, length and sound settings. */
abstract class MovieSource {
    /** Pictures per second. */
    @Throws(MovieException::class)
    abstract fun getFrameRate(): Double

    /** The length in seconds. */
    @Throws(MovieException::class)
    abstract fun getDuration(): Double

    /** The picture area. */
    abstract fun getBounds(): LDRectF

    /**
     * The speed of playback; a MovieFile always gives 1.
     */
    abstract fun getPlaybackRate(): Double

    abstract fun isLooping(): Boolean

    /** The sound volume, 0..1. */
    @Throws(MovieException::class)
    abstract fun getVolume(): Float

    /**
     * Takes a volume on the same 0..1 scale that getVolume returns; no bound is checked here.
     */
    abstract fun setVolume(volume: Float)

    /** Reads the media so that it can be played. */
    @Throws(MovieException::class)
    abstract fun load()

    /** Lets go of what [load] took. */
    abstract fun dispose()

    /** The picture at [time] seconds, or null when there is none. */
    abstract fun getFrameImage(time: Double): BufferedImage?

    /** A new playing instance. */
    abstract fun createTrack(): MovieTrack

    /**
     * Whether the tracks' setPosition may move to any time in the media.
     */
    abstract fun isSeekable(): Boolean

    /** The cue points, or null when the media has none. */
    abstract fun getCues(): Array<CuePoint>?

    abstract fun getMarkers(): Array<CuePoint>

    /** Tells the user that the media cannot be played here. */
    @Throws(MovieException::class)
    abstract fun logUnsupported()
}
