package com.telvifen.cubism.appCtrlImpl.ui.motionSync.component

import java.io.File
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import kotlin.math.sqrt

/**
 * モーションシンクの音声プレイヤー: plays a sound file and tells how loud it is at the point being
 * played ([level]), which drives the lip-sync parameters of the model.
 *
 * The file is read once as 16-bit mono samples; playback goes through an audio [Clip] (none
 * without an audio device: the level then follows the time since [play]).
 */
class MotionSyncAudioPlayer(val file: File) {

    private val samples: ShortArray

    private val sampleRate: Float

    private var clip: Clip? = null

    /** When playback started without a device (ms), or -1. */
    private var startedAt = -1L

    /**
     * Converts to signed 16-bit little-endian mono at the source's own rate. AudioSystem throws if
     * it cannot read or convert the file.
     */
    init {
        val source = AudioSystem.getAudioInputStream(file)
        val pcm = AudioFormat(source.format.sampleRate, 16, 1, true, false)
        val stream = AudioSystem.getAudioInputStream(pcm, source)
        val bytes = stream.use { it.readAllBytes() }
        // The low byte is masked so it is not sign-extended, and the high byte keeps the sign:
        // bytes 0x34, 0x12 give 0x1234 = 4660. An odd last byte is dropped.
        samples = ShortArray(bytes.size / 2) { i -> ((bytes[2 * i].toInt() and 0xff) or (bytes[2 * i + 1].toInt() shl 8)).toShort() }
        sampleRate = pcm.sampleRate
    }

    /** The length in seconds. */
    val duration: Float
        get() = samples.size / sampleRate

    fun stop() {
        clip?.let {
            it.stop()
            it.close()
        }
        // Clearing both makes isPlaying false and position 0 afterwards.
        clip = null
        startedAt = -1L
    }

    /**
     * Without a clip, playing lasts from the start time until the duration has passed.
     */
    val isPlaying: Boolean
        get() = clip?.isRunning ?: (startedAt >= 0 && position() < duration)

    /** The position being played, in seconds. */
    fun position(): Float {
        clip?.let { return it.microsecondPosition / 1_000_000f }
        return if (startedAt < 0) 0f else (System.currentTimeMillis() - startedAt) / 1000f
    }

    /** The loudness (RMS, 0..1) of the [windowSeconds] before the position; 0 when not playing. */
    fun level(windowSeconds: Float = 0.05f): Float {
        if (!isPlaying) return 0f
        // At 44100 Hz a 0.05 s window is 2205 samples. A position past the end uses the last
        // samples.
        val end = (position() * sampleRate).toInt().coerceIn(0, samples.size)
        val start = (end - (windowSeconds * sampleRate).toInt()).coerceAtLeast(0)
        if (end <= start) return 0f
        var sum = 0.0
        for (i in start until end) {
            // Dividing by 32768 maps the samples to -1..1, so the RMS stays within 0..1.
            val s = samples[i] / 32768.0
            sum += s * s
        }
        return sqrt(sum / (end - start)).toFloat()
    }
}
