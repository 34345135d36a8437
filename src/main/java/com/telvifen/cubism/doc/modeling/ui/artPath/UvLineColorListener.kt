/*
 * Stores a picked color as the dialog's UV guide line color, then refreshes the dialog.
 */
package com.telvifen.cubism.doc.modeling.ui.artPath

import com.telvifen.type.CColor

import jp.lanlanex.ui.event.ColorChangeEvent
import jp.lanlanex.ui.event.ColorChangeListener

/** UV管理線の線色を変更するイベントリスナー */
class UvLineColorListener(private val dialog: ArtPathBrushSettingDialog) : ColorChangeListener {
    override fun valueChanged(colorChangeEvent: ColorChangeEvent) {
        // The event value must be a non-null CColor, or this line throws.
        val cColor = colorChangeEvent.value!! as CColor
        dialog.settingData.dialogProperty.uvLineColor = cColor

        dialog.refresh()
    }
}
