/*
 * Keeps the label colour menu's options and change listeners on one private LabelColorPicker,
 * which buildMenu then asks for the menu.
 */
package com.telvifen.cubism.setting

import com.telvifen.cubism.doc.model.CLabelColorImpactType
import com.telvifen.cubism.doc.model.CLabelColorType
import com.telvifen.ui.menu.CMenu

/**
 * ラベルカラーのメニューを作る ([LabelColorPicker] builds it).
 */
class LabelColorMenuBuilder {
    /**
     * Each builder makes its own picker, so settings given to one builder are not held by another
     * builder's picker.
     */
    private val picker = LabelColorPicker()

    fun setShowImpactMenu(show: Boolean) {
        picker.showImpactMenu = show
    }

    /** The colour checked in the menu; null checks none. */
    fun setSelectedColor(color: CLabelColorType?) {
        picker.selectedColor = color
    }

    fun setOnColorChanged(listener: (CLabelColorType) -> Unit) {
        picker.onColorChanged = listener
    }

    fun setOnImpactChanged(listener: (CLabelColorImpactType) -> Unit) {
        picker.onImpactChanged = listener
    }

    fun buildMenu(): CMenu = picker.buildMenu()
}
