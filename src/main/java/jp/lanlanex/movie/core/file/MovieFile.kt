package jp.lanlanex.movie.core.file

import jp.lanlanex.movie.core.CuePoint
import jp.lanlanex.movie.core.MovieException
import jp.lanlanex.movie.core.MovieSource
import jp.lanlanex.movie.core.MovieTrack
import jp.lanlanex.movie.core.TrackCallback
import jp.lanlanex.movie.core.audio.AudioBuffer
import jp.telvifen.type_editor.LDRectF
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem

/**
 * A sound file read through Java Sound (WAV, AIFF, AU): it has sound and no picture. The sound is
 * decoded to signed 16-bit little-endian samples. Without a picture it keeps the frame rate of
 * the default timeline.
 */
class MovieFile private constructor(val url: URL, private val loadAudio: Boolean) : MovieSource() {

    /**
     * Null until load succeeds; getDuration and getAudioBuffer use it to tell whether the file is
     * loaded.
     */
    private var format: AudioFormat? = null

    /**
     * Stays empty unless loaded with loadAudio; dispose empties it again.
     */
    private var data: ByteArray = ByteArray(0)

    /**
     * Counted in frames of format: 88200 frames at 44100 Hz is 2.0 seconds.
     */
    private var frameLength: Long = 0

    private var volume: Float = 1f

    @Throws(MovieException::class)
    override fun getFrameRate(): Double = DEFAULT_FRAME_RATE

    @Throws(MovieException::class)
    override fun getDuration(): Double {
        val f = format ?: throw MovieException("not loaded : $url")
        return frameLength / f.frameRate.toDouble()
    }

    /**
     * A sound file has no picture, so the area is empty.
     */
    override fun getBounds(): LDRectF = LDRectF(0.0, 0.0, 0.0, 0.0)

    override fun getPlaybackRate(): Double = 1.0

    override fun isLooping(): Boolean = false

    override fun getVolume(): Float = volume

    override fun setVolume(volume: Float) {
        this.volume = volume
    }

    /** Reads the file's format and length, and its samples when made to load the sound. */
    @Throws(MovieException::class)
    override fun load() {
        try {
            // use closes the file stream even when decoding fails.
            AudioSystem.getAudioInputStream(url).use { source ->
                val src = source.format
                // 16-bit signed little-endian, with the source's rate and channels; a frame is 2
                // bytes per channel, so stereo is 4.
                val pcm = AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED, src.sampleRate, 16, src.channels,
                    src.channels * 2, src.sampleRate, false
                )
                // Java Sound converts to pcm here and throws when it has no converter for the
                // file.
                AudioSystem.getAudioInputStream(pcm, source).use { decoded ->
                    format = pcm
                    if (loadAudio) {
                        // The length is counted from the decoded bytes: 176400 bytes of stereo are
                        // 44100 frames.
                        data = decoded.readAllBytes()
                        frameLength = (data.size / pcm.frameSize).toLong()
                    } else {
                        // Without decoding, the length is the frame count the file reports.
                        frameLength = source.frameLength
                    }
                }
            }
        } catch (e: Exception) {
            // Every failure, including a missing converter, reaches callers as a MovieException.
            throw MovieException(e)
        }
    }

    override fun dispose() {
        // Format and length are kept, so the duration still works after dispose.
        data = ByteArray(0)
    }

    /** A sound file has no picture. */
    override fun getFrameImage(time: Double): BufferedImage? = null

    /**
     * Each call gives a new track at position 0.
     */
    override fun createTrack(): MovieTrack = FileTrack()

    override fun isSeekable(): Boolean = true

    override fun getCues(): Array<CuePoint>? = null

    override fun getMarkers(): Array<CuePoint> = arrayOf()

    /** A file Java Sound reads is supported, so there is nothing to tell. */
    @Throws(MovieException::class)
    override fun logUnsupported() {
    }

    /** The decoded sound, or null before [load]. */
    fun getAudioBuffer(): AudioBuffer? = format?.let { AudioBuffer(data, it) }

    /** A playing position in the file. */
    private class FileTrack : MovieTrack() {
        private var position = 0.0
        private var callback: TrackCallback? = null

        override fun getPriority(): Int = 0

        override fun getWeight(): Double = 1.0

        override fun setPosition(position: Double) {
            this.position = position
        }

        override fun setCallback(callback: TrackCallback?) {
            this.callback = callback
        }
    }

    companion object {
        /**
         * Used because a sound file has no frame rate of its own.
         */
        private const val DEFAULT_FRAME_RATE = 30.0

        /** Whether Java Sound can read [file]. */
        fun isCompatible(file: File): Boolean = try {
            // Only the header is read; the result is not kept.
            AudioSystem.getAudioFileFormat(file)
            true
        } catch (e: Exception) {
            false
        }

        /** Opens and loads [url]; with [loadAudio] the samples are decoded too. */
        @Throws(MovieException::class)
        fun open(url: URL, loadAudio: Boolean): MovieFile = MovieFile(url, loadAudio).also { it.load() }
    }
}
