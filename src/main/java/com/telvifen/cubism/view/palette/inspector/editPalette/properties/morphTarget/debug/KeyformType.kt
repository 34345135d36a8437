/*
 * Lists the three keyform kinds; each typeName becomes the heading text of a debug section's
 * label.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

/**
 * キーフォーム種別
 *
 * @property typeName 種別名
 */
enum class KeyformType(val typeName: String) {
  BASE_KEYFORM("base keyform"),
  DIFF_FORM("diff form"),
  CALCULATED_FORM("calculatedForm"),

}
