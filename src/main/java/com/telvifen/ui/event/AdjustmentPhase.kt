package com.telvifen.ui.event

/**
 * Plain UPDATED_DIRECTLY counts as both a start and an end, so one-shot updates pass both checks.
 */
enum class AdjustmentPhase {
  START_ADJUSTING, ADJUSTING, END_ADJUSTING, UPDATED_DIRECTLY;

  val isAdjusting: Boolean
    get() = this == START_ADJUSTING || this == ADJUSTING

  fun isStartingOrUpdated(): Boolean {
    return this == START_ADJUSTING || this == UPDATED_DIRECTLY
  }

  fun isEndingOrUpdated(): Boolean {
    return this == END_ADJUSTING || this == UPDATED_DIRECTLY
  }
}
