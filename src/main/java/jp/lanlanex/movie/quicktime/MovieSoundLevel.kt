package jp.lanlanex.movie.quicktime

import com.telvifen.serialize.SerializableClass
import jp.lanlanex.framework.progress.Progress
import jp.lanlanex.movie.core.audio.AudioBuffer

/**
 * How loud a sound is over time: the peak of every [WINDOW_SEC] window, relative to the loudest
 * peak of the whole sound (0..1). Lip sync is keyed from it.
 */
@SerializableClass
class MovieSoundLevel {

    private var levels: FloatArray = FloatArray(0)

    constructor()

    /** Measures [buffer] (8- or 16-bit samples, 16-bit little-endian), reporting to [progress]. */
    constructor(buffer: AudioBuffer, progress: Progress?) {
        val format = buffer.format
        val data = buffer.data
        // 8-bit samples give 1 and 16-bit samples give 2.
        val bytesPerSample = format.sampleSizeInBits / 8
        val frameSize = format.channels * bytesPerSample
        // At 44100 Hz a window is 735 frames. The minimum of 1 keeps a very low rate from giving
        // empty windows.
        val framesPerWindow = Math.max(1, (format.frameRate * WINDOW_SEC).toInt())
        // A zero frame size gives no windows and so no levels.
        val frameCount = if (frameSize <= 0) 0 else data.size / frameSize
        // Rounds up so a last partial window is measured: 1000 frames in 735-frame windows make 2
        // windows.
        val windowCount = (frameCount + framesPerWindow - 1) / framesPerWindow
        val peaks = IntArray(windowCount)
        progress?.setTotal(windowCount)
        for (w in 0 until windowCount) {
            var peak = 0
            val end = Math.min(frameCount, (w + 1) * framesPerWindow)
            for (frame in w * framesPerWindow until end) {
                for (channel in 0 until format.channels) {
                    val i = frame * frameSize + channel * bytesPerSample
                    // Little-endian: the high byte comes second, and toShort restores its sign.
                    val sample = if (bytesPerSample == 2) {
                        ((data[i + 1].toInt() shl 8) or (data[i].toInt() and 0xFF)).toShort().toInt()
                    } else {
                        // Scales 8-bit samples by 256 to the 16-bit range, so peaks of both sizes
                        // compare alike.
                        data[i].toInt() * 0x100
                    }
                    // abs(-32768) is 32768, which still fits in an Int.
                    peak = Math.max(peak, Math.abs(sample))
                }
            }
            peaks[w] = peak
            progress?.setValue(w + 1)
        }
        val loudest = peaks.maxOrNull() ?: 0
        // Silence gives all zeros instead of dividing by zero.
        levels = FloatArray(windowCount) { if (loudest == 0) 0f else peaks[it].toFloat() / loudest }
    }

    /** The level at [sec] seconds, 0..1; 0 outside the sound. */
    fun getLevel01(sec: Double): Double {
        // For example, 0.5 s falls in window 30. Negative times floor to a negative index and read
        // 0.
        val index = Math.floor(sec / WINDOW_SEC).toInt()
        return if (index < 0 || index >= levels.size) 0.0 else levels[index].toDouble()
    }

    companion object {
        /** The length of one measured window, in seconds. */
        const val WINDOW_SEC = 1.0 / 60.0
    }
}
