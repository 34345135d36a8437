/*
 * One labeled debug line: a right-aligned name label, a 5-unit spacer and a read-only value field.
 * Values go through setValue, which shows "-" for null and otherwise uses the optional formatter
 * or the base class's %7.3f format.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import com.telvifen.ui.CWidget
import com.telvifen.ui.alignment.HorizontalAlignment
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.control.CLabel

internal class FieldRow(name: String, value: Float? = null, formatter: ((Float)->String)? = null) : DebugFieldBase() {
  /** コンポーネントを格納するコンテナ */
  val row = CHBox()

  /** 表示用のコンポーネント */
  val component: CWidget
    get() = row

  /** 値を表示するフィールド */
  private val valueField = createReadOnlyField()

  /** フィールドの名前を表示するラベル */
  private val nameLabel = CLabel(name)

  /** フィールドにセットする値のフォーマット */
  private var formatter: ((Float)->String)? = null

  init {
    setValue(value)
    this.formatter = formatter

    row.apply {
      // The name takes 115 and the value takes 200. RgbFieldRow splits the same 200 among its
      // three fields, so the rows line up.
      nameLabel.prefWidth = 115
      nameLabel.horizontalAlignment = HorizontalAlignment.RIGHT
      +nameLabel
      +CSpacer(5)
      valueField.prefWidth = 200
      valueField.horizontalAlignment = HorizontalAlignment.RIGHT
      +valueField
    }
  }

  /**
   * 表示をクリアにする
   */
  fun clear() {
    setValue(null)
  }

  /**
   * For example, a formatter of { "%.1f".format(it) } turns 2.345f into "2.3"; without one, the
   * same value shows as "  2.345".
   */
  override fun formatValue(value: Float): String {
    // 何も指定されていない場合は親クラスの値フォーマットを使う
    return formatter?.invoke(value) ?: super.formatValue(value)
  }

  /** 値の表示をセットする */
  fun setValue(value: Float?) {
    // 値がnullの場合は "-" 表示にし、値がセットされていない状態を表す
    val stringValue = if (value != null) formatValue(value) else "-"
    valueField.text = stringValue
  }
}
