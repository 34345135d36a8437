/*
 * Shows the draw order, opacity, multiply colour and screen colour of a drawable form as four rows
 * below the section label. addLabel places the rows, refreshForm fills them from the current form,
 * and update clears all four.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import app.text.Messages
import com.telvifen.cubism.doc.model.drawable.ACDrawableForm

/**
 * [ACDrawableForm]のフォーム情報を表示するクラス。
 *
 * @param formGetter フォーム情報を取得する関数。
 */
internal abstract class DrawableFormInspectable<F : ACDrawableForm>(
    kind: KeyformType,
    formGetter: () -> F?
) : DebugSectionBase(kind, formGetter) {

    // 各行の定義
    // 描画順序
    private val drawOrderRow = FieldRow(Messages.instance.translate("CUBI-0893"),
        null,
        { String.format("%4.0f", it) })

    // 不透明度
    private val opacityRow = FieldRow(Messages.instance.translate("CUBI-0742"),
        null,
        { String.format("%4.0f", it) })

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
        // Draw order is an integer converted to Float for the shared row type, and opacity is
        // scaled by 100, so an opacity of 0.5 is shown as "  50" through the %4.0f formatter
        // passed to both rows.
        val form = formProvider.invoke() ?: return

        // 描画順序
        drawOrderRow.setValue(form.drawOrder.toFloat())

        // 不透明度
        opacityRow.setValue(form.opacity * 100)

        // 乗算色
        multiplyColorRow.setColor(form.multiplyColor)

        // スクリーン色
        screenColorRow.setColor(form.screenColor)
    }

    /**
     * super.addLabel runs first so that the four rows follow the label.
     */
    override fun addLabel() {
        super.addLabel()

        // 各行を追加
        container.apply {
            +drawOrderRow.row
            +opacityRow.row
            +multiplyColorRow.row
            +screenColorRow.row
        }
    }

    override fun update() {
        // 各行のクリア
        drawOrderRow.clear()
        opacityRow.clear()
        multiplyColorRow.clear()
        screenColorRow.clear()
    }
}
