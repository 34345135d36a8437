/*
 * Debug section for rotation deformer keyforms that adds angle and scale rows after the parent's
 * labels. refreshForm clears both rows through update when the provider returns null and otherwise
 * sets them from the form.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import app.text.Messages
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerForm

/**
 * Rotation Deformer Debug
 * @param kind キーフォーム種別
 */
internal class RotationDeformerDebugSection(
  kind: KeyformType,
  provider: () -> CRotationDeformerForm?,
) : DeformerFormInspectable<CRotationDeformerForm>(kind, provider) {

  override val formProvider = provider

  /** 角度用のフィールド */
  private val angleField = FieldRow(Messages.translate("CUBI-1136"))

  /** 拡大率用のフィールド */
  private val scaleField = FieldRow(Messages.translate("COR3-0289"))

  /**
   * Must stay below the angleField and scaleField declarations, because the overridden addLabel
   * adds their components and they would not be initialized yet.
   */
  init {
    addLabel()
  }

  /**
   * 回転Deformer用のFormから各値を取得して表示用のコンポーネントに反映させる
   * Formが設定されていない場合は表示をクリアした状態にする
   */
  override fun refreshForm() {
    super.refreshForm()

    // 回転Deformer用のFormから値を取得する
    val form = formProvider() ?: return

    angleField.setValue(form.angle)
    scaleField.setValue(form.scale)
  }

  override fun addLabel() {
    super.addLabel()

    container.apply {
      +angleField.component
      +scaleField.component
    }
  }

  /**
   * 表示フィールドをリセットする
   */
  override fun update() {
    super.update()

    angleField.clear()
    scaleField.clear()
  }
}
