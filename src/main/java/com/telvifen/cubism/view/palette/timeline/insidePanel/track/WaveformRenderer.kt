/*
 * Draws a min/max waveform of a sound track's audio buffer as 1-pixel-wide columns within
 * drawRange. Track frames are mapped to pixels, and each pixel is mapped back to a byte position
 * in the buffer. Up to 8 batches of samples near that position give a lowest and highest value
 * over all channels. These are scaled by amplitudeScale and turned into vertical offsets around
 * startY.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.track

import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_JavaSoundTrack_Source
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowEditPanel
import com.telvifen.ui.CPainter
import kotlin.math.roundToInt

object WaveformRenderer {

    fun drawWaveform(
        source: CMvTrack_JavaSoundTrack_Source,
        painter: CPainter,
        startX: Int,
        startY: Int,
        availableHeight: Int,
        amplitudeScale: Float,
        pixelsPerFrame: Float,
        drawRange: IntRange,
        framesPerSecond: Float,
        offsetSeconds: Int,
    ) {
        // Non-positive rates are rejected because both are used as divisors below.
        if (!source.resourceRef.isValid || pixelsPerFrame <= 0.0 || framesPerSecond <= 0.0) {
            return
        }

        val data = source.getSoundMovie()?.getAudioBuffer() ?: return
        val bytes = data.getBytes()
        val sampleRate = data.getFormat().getFrameRate()
        val channelCount = data.getFormat().getChannels()
        val bitDepth = data.getFormat().getSampleSizeInBits()
        // Bytes per audio frame; stereo 16-bit gives 2 * 2 = 4.
        val frameStride = channelCount * (bitDepth / 8)

        val trackStartFrame = maxOf(source.getStart(), source.getStartFrame())
        val trackEndFrame = ARowEditPanel.getFrameRange(track = source).getEndFrame()

        // For example, frame 30 at 2 px/frame with offsetSeconds 10 lands on pixel 70.
        val startPixel = (trackStartFrame * pixelsPerFrame + offsetSeconds).roundToInt()
        val endPixel = (trackEndFrame * pixelsPerFrame + offsetSeconds).roundToInt()
        if (startPixel > drawRange.last || endPixel < drawRange.first) {
            return
        }

        val clampedStart = maxOf(startPixel, drawRange.first)
        val clampedEnd = minOf(endPixel, drawRange.last)
        if (clampedStart > clampedEnd) {
            return
        }

        // This is audio samples per pixel: 48000 Hz, 2 px/frame and 30 fps give 48000 / 2 / 30 =
        // 800.
        val samplesPerSecondOnScreen = sampleRate / pixelsPerFrame / framesPerSecond
        // Bytes to skip for the track's start frame: frame 30 at 30 fps and 48000 Hz is 48000
        // audio frames, or 192000 bytes with stride 4.
        val byteOffset = (source.getStartFrame() * sampleRate / framesPerSecond).toInt() * frameStride
        val byteLength = bytes.size
        if (byteLength == 0) {
            return
        }

        // Batch step is a quarter of a pixel's samples, at least one frame: 800 gives 200 frames,
        // or 800 bytes at stride 4.
        val sampleBatchBytes = (maxOf((samplesPerSecondOnScreen / 4).toInt(), 1) * frameStride)
        val bytesPerChannelSample = bitDepth / 8
        // Gain in 1/256 units, so amplitudeScale 1.5 becomes 384.
        val gainMilli = (amplitudeScale * 256).toInt()

        for (pixel in clampedStart until clampedEnd) {
            // A negative index lies before the buffer and is skipped. Once the index passes the
            // end, every later pixel does too, so the loop stops.
            val byteIndex = ((pixel - offsetSeconds) * samplesPerSecondOnScreen).toInt() * frameStride - byteOffset
            if (byteIndex < 0) {
                continue
            }
            if (byteIndex >= byteLength) {
                break
            }

            // Sample up to 8 frames per pixel and keep the lowest and highest value over all channels.
            var minSample = 0
            // Both extremes start at 0, so every column spans the centre line and is at least 1
            // pixel tall.
            var maxSample = 0
            var cursor = byteIndex
            for (batchIndex in 0 until 8) {
                // Batching stops once a full batch would run past the buffer end.
                if (cursor > byteLength - sampleBatchBytes) {
                    break
                }

                var innerCursor = cursor
                for (channelIndex in 0 until channelCount) {
                    // Non-16-bit data reads one signed byte scaled by 256. 16-bit data is
                    // little-endian and sign-extended through toShort, so bytes 0x00, 0x80 give
                    // -32768.
                    val sample = if (bitDepth != 16) {
                        bytes[innerCursor].toInt() * 256
                    } else {
                        val low = bytes[innerCursor].toUByte().toInt()
                        val high = bytes[innerCursor + 1].toUByte().toInt()
                        ((high shl 8) or low).toShort().toInt()
                    }
                    if (minSample > sample) {
                        minSample = sample
                    }
                    if (maxSample < sample) {
                        maxSample = sample
                    }
                    innerCursor += bytesPerChannelSample
                }

                cursor += sampleBatchBytes
            }

            // With gain 384, a sample of 16000 scales to 24000.
            var scaledMin = minSample * gainMilli / 256
            var scaledMax = maxSample * gainMilli / 256
            if (scaledMin < Short.MIN_VALUE) {
                scaledMin = Short.MIN_VALUE.toInt()
            }
            if (scaledMax > 32768) {
                scaledMax = 32768
            }

            // Offsets are relative to startY, and negative values draw above it. +16384 adjusts
            // the integer division: -16384 and 16384 at height 100 give -49 and 50.
            val top = (scaledMin * availableHeight + 16384) / 32768
            val bottom = (scaledMax * availableHeight + 16384) / 32768
            // The height is bottom - top + 1, which stays positive because scaledMin ≤ 0 ≤
            // scaledMax.
            painter.fillRect(startX + pixel, startY + top, 1, bottom - top + 1)
        }
    }
}
