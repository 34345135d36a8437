/*
 * Debug line for a color: a right-aligned name label followed by three read-only fields for red,
 * green and blue. setColor scales each float component by 255 and passes it through formatValue,
 * which rounds to a whole number. clear puts "-" in all three fields, and each setter can also be
 * called alone with null to blank just that channel.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import com.telvifen.type.CFloatColor
import com.telvifen.ui.CWidget
import com.telvifen.ui.alignment.HorizontalAlignment
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.control.CLabel

internal class RgbFieldRow(name: String) : DebugFieldBase() {
  /** コンポーネントを格納するコンテナ */
  val row = CHBox()

  /** 表示用のコンポーネント */
  val component: CWidget
    get() = row

  /** フィールドの名前を表示するラベル */
  private val nameLabel = CLabel(name)

  /** 赤色を表示するフィールド */
  private val redField = createReadOnlyField()

  /** 緑色を表示するフィールド */
  private val greenField = createReadOnlyField()

  /** 青色を表示するフィールド */
  private val blueField = createReadOnlyField()

  init {
    row.apply {
      nameLabel.prefWidth = 115
      nameLabel.horizontalAlignment = HorizontalAlignment.RIGHT
      +nameLabel
      +CSpacer(5)
      run {
        // Splits 200 among three fields with two 5-unit gaps: (200 - 10) / 3 = 63 by integer
        // division, so the fields and gaps together take 199.
        val width = (200-((3-1)*5)) / 3
        redField.prefWidth = width
        redField.horizontalAlignment = HorizontalAlignment.RIGHT
        +redField
        +CSpacer(5)
        greenField.prefWidth = width
        greenField.horizontalAlignment = HorizontalAlignment.RIGHT
        +greenField
        +CSpacer(5)
        blueField.prefWidth = width
        blueField.horizontalAlignment = HorizontalAlignment.RIGHT
        +blueField
      }
    }
  }

  /**
   * RGBをセットする
   * @param color RGB
   */
  fun setColor(color: CFloatColor) {
    // Only r, g and b are shown. A component of 0.5 becomes 127.5 and displays as "128", and 1.0
    // displays as "255".
    setRed(color.r * 255)
    setGreen(color.g * 255)
    setBlue(color.b * 255)
  }

  /**
   * 表示をクリアにする
   */
  fun clear() {
    setRed(null)
    setGreen(null)
    setBlue(null)
  }

  override fun formatValue(value: Float): String {
    // No decimals and padded to width 3, so 0 shows as "  0" and 12.4 as " 12".
    return "%3.0f".format(value)
  }

  /**赤色をセットする */
  fun setRed(value: Float?) {
    // 値がnullの場合は "-" 表示にし、値がセットされていない状態を表す
    val stringValue = if (value != null) formatValue(value) else "-"
    redField.text = stringValue
  }

  /**緑色をセットする */
  fun setGreen(value: Float?) {
    // 値がnullの場合は "-" 表示にし、値がセットされていない状態を表す
    val stringValue = if (value != null) formatValue(value) else "-"
    greenField.text = stringValue
  }

  /**青色をセットする */
  fun setBlue(value: Float?) {
    // 値がnullの場合は "-" 表示にし、値がセットされていない状態を表す
    val stringValue = if (value != null) formatValue(value) else "-"
    blueField.text = stringValue
  }
}
