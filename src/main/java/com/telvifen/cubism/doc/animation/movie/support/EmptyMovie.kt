/*
 * Acts as a movie source with no content: it reports fixed values of 30 fps, a one-second
 * duration, zero-size bounds, a playback rate of 1.0, no looping and zero volume, and it gives no
 * frame images. createTrack hands out an EmptyTrack that ignores every position and callback it
 * receives. load, dispose and setVolume keep no state, so their calls can come in any order.
 */
package com.telvifen.cubism.doc.animation.movie.support

import java.awt.image.BufferedImage
import jp.telvifen.type_editor.LDRectF
import jp.lanlanex.movie.core.CuePoint
import jp.lanlanex.movie.core.MovieException
import jp.lanlanex.movie.core.MovieSource
import jp.lanlanex.movie.core.MovieTrack
import jp.lanlanex.movie.core.TrackCallback
import app.text.Messages

class EmptyMovie : MovieSource() {
    @Throws(MovieException::class)
    override fun getFrameRate(): Double {
        try {
            return 30.0
        } catch (e: Exception) {
            throw MovieException(e)
        }
    }

    override fun getDuration(): Double {
        try {
            return 1.0
        } catch (e: Exception) {
            throw MovieException(e)
        }
    }

    override fun getBounds(): LDRectF {
        // Zero width and height at the origin, so callers get an empty area to draw into.
        return LDRectF(0.0, 0.0, 0.0, 0.0)
    }

    override fun getPlaybackRate(): Double {
        return 1.0
    }

    override fun isLooping(): Boolean {
        return false
    }

    @Throws(MovieException::class)
    override fun getVolume(): Float {
        try {
            return 0f
        } catch (e: Exception) {
            throw MovieException(e)
        }
    }

    @Throws(MovieException::class)
    override fun load() {
        // 現状ロード時に実装するものはない
    }

    override fun dispose() {
    }

    /**
     * Returns null for every time value, so callers must handle a missing frame.
     */
    override fun getFrameImage(time: Double): BufferedImage? {
        return null
    }

    /**
     * Priority 0 and weight 1.0, and it stores nothing, so a registered TrackCallback is never
     * invoked from here.
     */
    class EmptyTrack : MovieTrack() {
        override fun getPriority(): Int {
            return 0
        }

        override fun getWeight(): Double {
            return 1.0
        }

        override fun setPosition(position: Double) {
            // なにもしない
        }

        override fun setCallback(callback: TrackCallback?) {
            // なにもしない
        }
    }

    /**
     * Each call returns a new EmptyTrack, and these tracks share no state.
     */
    override fun createTrack(): MovieTrack {
        return EmptyTrack()
    }

    override fun setVolume(volume: Float) {
        // 音量は扱わないのでなにもしない
    }

    /**
     * Reports seekable, but seeking changes nothing because EmptyTrack.setPosition ignores its
     * value.
     */
    override fun isSeekable(): Boolean {
        return true
    }

    /**
     * Cues come back as null while markers come back as an empty array, so only cues need a null
     * check.
     */
    override fun getCues(): Array<CuePoint>? {
        return null
    }

    override fun getMarkers(): Array<CuePoint> {
        return arrayOf()
    }

    @Throws(MovieException::class)
    override fun logUnsupported() {
        try {
            // The translated message goes to standard error with no newline added, and any failure
            // is rethrown as a MovieException.
            System.err.printf(Messages.instance.translate("MOVI-0159"))
        } catch (e: Exception) {
            throw MovieException(e)
        }
    }
}
