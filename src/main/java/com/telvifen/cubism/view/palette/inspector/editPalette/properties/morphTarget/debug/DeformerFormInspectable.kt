/*
 * Shows the opacity, multiply colour and screen colour of a deformer form as three rows below the
 * section label. addLabel places the rows, refreshForm fills them from whatever formProvider
 * returns at that moment, and update clears them.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import app.text.Messages
import com.telvifen.cubism.doc.model.deformer.ACDeformerForm

/**
 * [ACDeformer]のフォーム情報を表示するクラス。
 *
 * @param formGetter フォーム情報を取得する関数。
 */
internal abstract class DeformerFormInspectable<F : ACDeformerForm>(
    kind: KeyformType,
    formGetter: () -> F?
) : DebugSectionBase(kind, formGetter) {

    // 各行の定義
    // 不透明度
    private val opacityRow = FieldRow(Messages.instance.translate("CUBI-0742"))

    // 乗算色
    private val multiplyColorRow = RgbFieldRow(Messages.instance.translate("CUB3-3125"))

    // スクリーン色
    private val screenColorRow = RgbFieldRow(Messages.instance.translate("CUB3-3126"))

    /**
     * Overrides the base provider with the constructor getter, so callers see the narrower form
     * type F.
     */
    override val formProvider: (() -> F?) = formGetter

    override fun refreshForm() {
        super.refreshForm()
        // If the getter yields no form, this method leaves the rows untouched.
        val form = formProvider.invoke() ?: return

        // 不透明度
        opacityRow.setValue(form.opacity)

        // 乗算色
        multiplyColorRow.setColor(form.multiplyColor)

        // スクリーン色
        screenColorRow.setColor(form.screenColor)
    }

    /**
     * super.addLabel runs first so that the rows follow the label in the container.
     */
    override fun addLabel() {
        super.addLabel()

        // 各行を追加
        container.apply {
            +opacityRow.row
            +multiplyColorRow.row
            +screenColorRow.row
        }
    }

    override fun update() {
        // 各行のクリア
        opacityRow.clear()
        multiplyColorRow.clear()
        screenColorRow.clear()
    }
}
