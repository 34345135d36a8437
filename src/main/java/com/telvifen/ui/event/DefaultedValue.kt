package com.telvifen.ui.event

/**
 * Adds a default value and an editable flag to an adjustable value.
 */
class DefaultedValue<T>(
  key: Any,
  minValue: T,
  maxValue: T,
  val defaultValue: T,
  val isEditable: Boolean,
  adjustmentPhase: AdjustmentPhase,
  attributes: Map<Any, Any> = HashMap()
) : AdjustableValue<T>(key, minValue, maxValue, adjustmentPhase, attributes) {
}
