/*
 * Shared base for debug value rows, giving them a default number format to override and a factory
 * for read-only text fields.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import com.telvifen.ui.control.CTextField

/**
 * フィールド表示モデルの共通項を抜き出した抽象クラス
 * 各フィールド表示クラスは値をセットするためのメソッドを提供し、そのメソッド内ではセットされた値を適切なフォーマットで整形して表示する。
 */
internal abstract class DebugFieldBase {

  /** フィールドにセットされる値をフォーマットする */
  protected open fun formatValue(value: Float): String {
    // Width 7 with three decimals, so 1.5f shows as "  1.500"; the default locale picks the
    // decimal sign.
    return "%7.3f".format(value)
  }

  /**
   * 共通の「フィールド」コンポーネントを生成する
   * @return 生成した「フィールド」コンポーネント
   */
  protected fun createReadOnlyField(): CTextField {
    return CTextField().apply {
      isEditable = false
      isEnabled = false
    }
  }
}
