/*
 * Builds the heading labels that debug sections put into their containers. The internal entry
 * point only forwards to a private function, which sets the margin, text and background colors,
 * opacity and text position.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.ui.alignment.LabelHorizontalAlignment
import com.telvifen.ui.control.CLabel

/**
 * デバッグ情報のラベルを生成する
 * @param text ラベルテキスト
 * @return 生成したラベル
 */
internal fun createDebugLabel(text: String) = createStyledLabel(text)

/**
 * 外観が適用された「ラベル」を生成する
 * @return 外観が適用された「ラベル」
 */
private fun createStyledLabel(text: String): CLabel {
  return CLabel(text).apply {
    margin = CInsets(6, 100, 2, 0)
    setTextColor(CColor(0xFF666666))
    setBackgroundColor(CColor(0xFFDDDDDD))
    isOpaque = true
    horizontalTextPosition = LabelHorizontalAlignment.CENTER
  }
}
