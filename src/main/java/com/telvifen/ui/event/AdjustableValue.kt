package com.telvifen.ui.event

/**
 * A value with bounds, a key and the phase of the adjustment that produced it. Attributes stay
 * private.
 */
open class AdjustableValue<T>(
  key: Any,
  minValue: T,
  maxValue: T,
  adjustmentPhase: AdjustmentPhase,
  attributes: Map<Any, Any> = HashMap()
) {
  val key: Any
  val minValue: T
  val maxValue: T
  val adjustmentPhase: AdjustmentPhase
  private val attributes: Map<Any, Any>
  /**
   * 実際に変更がなされたかどうかを示す値 通知後に如何なる判断によってこの値が明示的に変更されたかを示す
   */
  var isChanged: Boolean = false

  init {
    this.key = key
    this.minValue = minValue
    this.maxValue = maxValue
    this.adjustmentPhase = adjustmentPhase
    this.attributes = attributes
  }

  /** The value the event reports: [minValue] (for a slider it equals [maxValue]). */
  open val value: T
    get() = minValue
}
