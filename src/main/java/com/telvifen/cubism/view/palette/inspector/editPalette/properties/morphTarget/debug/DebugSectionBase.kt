/*
 * Base for keyform debug sections, holding a vertical box, a heading label named by the keyform
 * kind, and a form provider that subclasses narrow to their own form type.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.VerticalLayout

internal abstract class DebugSectionBase(
  private val kind: KeyformType,
  initialFormProvider: () -> ACForm?,
) {

  /** Formを提供するハンドラ */
  open val formProvider: () -> ACForm? = initialFormProvider

  /** 表示コンポーネント */
  val container = CVBox()

  init {
    container.jPanel.layout = VerticalLayout(5, false)
  }

  /**
   * Initialized after the init block, so addLabel must not be called from this class's own
   * construction or label would still be null.
   */
  private val label = createDebugLabel(kind.typeName)

  /** Formの値を更新する */
  open fun refreshForm() {
    // With no form, update() lets the subclass clear its fields; with a form nothing happens here,
    // and overrides fill in the values.
    if (formProvider() == null) {
      update()

      return
    }
  }

  /** コンテナにラベルを登録する */
  open fun addLabel() {
    container.apply {
      +label
    }
  }

  abstract fun update()
}
