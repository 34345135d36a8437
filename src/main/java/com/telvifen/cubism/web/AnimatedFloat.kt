/*
 * Holds a float that moves toward a target over a wall-clock duration and is computed on each read
 * of value. animateTo snapshots the current value as the start and records the time. computeValue
 * interpolates with the chosen easing. A duration of zero marks the animation as finished, so
 * value then returns the target directly.
 */
package com.telvifen.cubism.web

import kotlin.math.floor

// アニメーションする値
class AnimatedFloat(private var target: Float = 0f) {
  val value: Float
    get() = computeValue()

  /**
   * Rounds half up: 2.5 gives 3 and -2.5 gives -2.
   */
  val intValue: Int
    get() = floor(value + 0.5).toInt()


  // Variables
  private var start = 0f

  private var startTime: Long = 0
  private var duration: Int = 0
  private var easing = Easing.LINEAR


  // Public methods

  fun finish() {
    // Zero duration makes value return the target at once.
    duration = 0
  }

  fun animateTo(target: Float, seconds: Float, easing: Easing) {
    this.easing = easing

    val ms = (seconds * 1000).toInt()

    // Durations under a millisecond, such as 0.0004 seconds, round to 0 and jump straight to the
    // target.
    if (ms <= 0) {
      this@AnimatedFloat.target = target
      this.start = this@AnimatedFloat.target
      duration = 0
      return
    }

    // The current value is read before the target changes, so an animation already running
    // restarts from where it is.
    start = value.also { this.target = target }
    duration = ms

    startTime = System.currentTimeMillis()
  }

  fun animateTo(target: Int, seconds: Float = 0f, easing: Easing = Easing.LINEAR) {
    animateTo(target.toFloat(), seconds, easing)
  }

  //------ 内部関数 ------

  private fun computeValue(): Float {
    if (duration == 0) {
      return target
    }

    val progress = progress

    return if (progress == 1f) {
      duration = 0
      target
    } else {
      start + (target - start) * MathUtils.ease(progress, easing)
    }
  }

  private val progress: Float
    get() = when {
      // For example, 250 ms into a 1000 ms animation gives 0.25; later reads clamp to 1.
      duration == 0 -> 1f
      else -> ((System.currentTimeMillis() - startTime).toFloat() / duration).coerceIn(0f, 1f)
    }
}
