package com.telvifen.cubism.view.palette.timeline.insidePanel.track

import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_JavaSoundTrack_Source
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.ui.CPainter

/**
 * Draws the wave of a sound track (its sound level per frame) in its row.
 */
object SoundWaveformPainter {
    /**
     * Draws the wave of [source] at [x] (the row's left), centred [centerY] down with a half height
     * of [halfHeight], its levels magnified [magnify] times, for the frames [range] at [scale] pixels
     * per frame and [fps] frames per second, no wider than [width].
     */
    fun draw(
        source: CMvTrack_JavaSoundTrack_Source,
        painter: CPainter,
        x: Int,
        centerY: Int,
        halfHeight: Int,
        magnify: Float,
        scale: Float,
        range: Pair<Int, Int>,
        fps: Float,
        width: Int,
    ) {
        val level = source.soundLevel ?: return
        val (first, last) = range
        // Only frames inside both the requested range and the track's start to end are drawn.
        for (frame in first.coerceAtLeast(source.start)..minOf(last, source.end)) {
            // Seconds count from startFrame, not start. For example, at 30 fps, frame 45 with
            // startFrame 30 is 0.5 seconds into the sound.
            val seconds = (frame - source.startFrame) / fps
            if (seconds < 0) continue
            val amplitude = (level.getLevel01(seconds.toDouble()) * magnify).coerceIn(0.0, 1.0).toFloat()
            val px = x + TimelineState.originX + (frame * scale).toInt()
            // Frames run left to right, so the first one past width ends the loop.
            if (px > width) break
            // At least 1 pixel tall, so silent frames still show as a thin line.
            val h = (amplitude * halfHeight).toInt().coerceAtLeast(1)
            painter.fillRect(px, centerY - h, scale.toInt().coerceAtLeast(1), 2 * h)
        }
    }
}
