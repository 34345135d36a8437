package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.doc.animation.movie.track.SoundTrackItem
import com.telvifen.cubism.doc.webSocket.ClippingMaskPool
import com.telvifen.util.log.AppLogger
import jp.lanlanex.movie.core.audio.AudioBuffer
import java.io.File
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlin.concurrent.thread

/**
 * Timing of the timeline playback (its speed) and the sound heard while it plays or when a sound
 * track is clicked.
 */
object FrameRate {
    val instance get() = this

    /** Playback speed in percent. */
    var zoomScale: Int = 100

    /** Length of one frame of the scene shown at the playback speed. */
    val secondsPerFrame: Double
        get() = 1.0 / (TimelineState.sceneSource?.movieInfo?.fps ?: 30.0) * 100.0 / zoomScale.coerceAtLeast(1)

    /**
     * At 30 fps and zoomScale 200 this is 1/30 × 100/200 = 1/60 s. A zoomScale of 0 or less counts
     * as 1, and 30 fps is used when no scene is shown.
     */
    fun secondsPerFrame(): Double = secondsPerFrame

    /**
     * Guarded by its own lock, because the playing threads remove their lines while stopPlayback
     * reads the list from another thread.
     */
    private val lines = ArrayList<SourceDataLine>()

    /** Stops the sound and starts the thinning of the playback again. */
    fun reset() {
        stopPlayback()
        ClippingMaskPool.reset()
    }

    /** True when [file] is a sound file that can be played. */
    fun isSupported(file: File): Boolean = try {
        // Only the file format is read, so true does not promise that a line can be opened for it.
        AudioSystem.getAudioFileFormat(file)
        true
    } catch (e: Exception) {
        AppLogger.info("unsupported sound file $file : ${e.message}")
        false
    }

    /** Plays [durationMs] of the sound of [item] from the frame [frame] of the scene shown. */
    fun playSound(item: SoundTrackItem, frame: Int, durationMs: Long) {
        val source = item.source()
        val buffer: AudioBuffer = try {
            // A read error and a missing buffer both end the call without sound.
            source.soundMovie?.getAudioBuffer()
        } catch (e: Exception) {
            AppLogger.error("cannot read the sound of ${source.name}" + " : " + e)
            null
        } ?: return
        val format = buffer.format
        val fps = source.sceneSource.movieInfo.fps
        // Seconds from the start of the sound; a frame before it plays nothing.
        val seconds = (item.toSourceFrame(frame) - source.startFrame) / fps
        if (seconds < 0) return
        val frameSize = format.frameSize.coerceAtLeast(1)
        // Cut to whole sample frames before converting to bytes. For example, 1.5 s at 44100 Hz
        // with 4-byte frames gives 66150 × 4 = 264600.
        val offset = (seconds * format.frameRate).toLong() * frameSize
        if (offset >= buffer.data.size) return
        // Cut to whole frames in the same way, and never past the end of the data.
        val length = minOf((durationMs / 1000.0 * format.frameRate).toLong() * frameSize, buffer.data.size - offset)
        val line = try {
            AudioSystem.getSourceDataLine(format).also { it.open(format) }
        } catch (e: Exception) {
            AppLogger.error("cannot open a sound line" + " : " + e)
            return
        }
        // Registered before the thread starts, so stopPlayback can reach a line that has not begun
        // writing yet.
        synchronized(lines) { lines.add(line) }
        // Daemon thread, so a playing sound does not keep the JVM alive. Write blocks until the
        // data is queued, and drain waits until it has been heard.
        thread(name = "TimelineSound", isDaemon = true) {
            try {
                line.start()
                line.write(buffer.data, offset.toInt(), length.toInt())
                line.drain()
            } finally {
                // Closes and unregisters the line on every exit, including when stopPlayback
                // closed it mid-write.
                line.close()
                synchronized(lines) { lines.remove(line) }
            }
        }
    }

    /** Stops every sound playing. */
    fun stopPlayback() {
        // The list is copied under the lock, and the lines are stopped outside it.
        val playing = synchronized(lines) { lines.toList() }
        for (line in playing) {
            line.stop()
            line.flush()
            line.close()
        }
    }
}
