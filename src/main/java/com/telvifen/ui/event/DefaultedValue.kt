package com.telvifen.ui.event

/**
 * Adds a default value and an editable flag to an adjustable value.
 *
 * As the event of a value control (a slidable number field) it also carries the value before the
 * change ([oldValue]) and the new one ([value]); both default to [defaultValue].
 */
class DefaultedValue<T>(
  key: Any,
  minValue: T,
  maxValue: T,
  val defaultValue: T,
  val isEditable: Boolean,
  adjustmentPhase: AdjustmentPhase,
  attributes: Map<Any, Any> = HashMap(),
  /** 変更前の値 */
  val oldValue: T = defaultValue,
  /** 新しい値 */
  override val value: T = defaultValue
) : AdjustableValue<T>(key, minValue, maxValue, adjustmentPhase, attributes) {

  /** 新しい値 ([value]) */
  val newValue: T
    get() = value

  fun newValue(): T = value

  fun value(): T = value

  @JvmName("getValueFunc")
  fun getValue(): T = value

  @JvmName("getNewValueFunc")
  fun getNewValue(): T = value

  @JvmName("getDefaultValueFunc")
  fun getDefaultValue(): T = defaultValue

  /** 変更の段階 ([adjustmentPhase]) */
  val state: AdjustmentPhase
    get() = adjustmentPhase

  /** 変更の段階 ([adjustmentPhase]) */
  val phase: AdjustmentPhase
    get() = adjustmentPhase
}
