/*
 * Returns the given string unchanged as a CharSequence, since String already implements that
 * interface.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

/**
 * 文字列を CharSequence に変換するマッパー
 */
internal object StringToCharSequenceMapper : (String) -> CharSequence {

  override fun invoke(value: String): CharSequence = value

}
