/*
 * Keeps recent frame durations in milliseconds in a ring buffer: markStart records a start time,
 * and markEnd stores the elapsed time as lastValue and in slot count modulo capacity, overwriting
 * the oldest sample once the buffer is full. max scans the whole array, including slots not yet
 * written, which hold zero.
 */
package com.telvifen.cubism.view.context

class FrameTimeBuffer(private val capacity: Int) {
    private val samples = FloatArray(capacity)
    private var startNanos = 0L

    private var count = 0

    var lastValue = 0f
        private set

    val average: Float
        get() = if (count < capacity) {
            ((0..count).sumByDouble { samples[it].toDouble() } / count).toFloat()
        } else
            samples.average()
                .toFloat()

    val max: Float
        get() = samples.maxOrNull() ?: 0f


    /** Names the overlays use for [max], [lastValue], [markStart] and [markEnd]. */
    fun worst(): Float = max

    fun latest(): Float = lastValue

    fun beginMeasure() = markStart()

    fun endMeasure() = markEnd()

    fun markStart() {
      startNanos = System.nanoTime()
    }

    fun markEnd() {
      lastValue = (System.nanoTime() - startNanos) / 1_000_000f
      samples[count++ % capacity] = lastValue
    }
  }
