/*
 * Names the phases of a value change: START_ADJUSTING and ADJUSTING count as adjusting,
 * END_ADJUSTING closes an adjustment, and UPDATED_DIRECTLY is a change made without one.
 */
package com.telvifen.ui.event

enum class AdjustmentPhase {
  START_ADJUSTING, ADJUSTING, END_ADJUSTING, UPDATED_DIRECTLY;

  val isAdjusting: Boolean
    get() = this == START_ADJUSTING || this == ADJUSTING

  /**
   * The property getter isAdjusting already takes the JVM name isAdjusting(), so this function
   * needs another JVM name; the getters below are renamed for the same reason.
   */
  @JvmName("isAdjustingFunc")
  fun isAdjusting(): Boolean = isAdjusting

  /** A drag is going on ([isAdjusting]). */
  val isDragging: Boolean
    get() = isAdjusting

  /** The value is still being changed ([isAdjusting]). */
  val isChanging: Boolean
    get() = isAdjusting

  fun isStartingOrUpdated(): Boolean {
    return this == START_ADJUSTING || this == UPDATED_DIRECTLY
  }

  fun isEndingOrUpdated(): Boolean {
    return this == END_ADJUSTING || this == UPDATED_DIRECTLY
  }

  val isStartingOrUpdated: Boolean
    @JvmName("isStartingOrUpdatedValue") get() = isStartingOrUpdated()

  val isEndingOrUpdated: Boolean
    @JvmName("isEndingOrUpdatedValue") get() = isEndingOrUpdated()
}
