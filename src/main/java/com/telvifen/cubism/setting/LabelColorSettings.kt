package com.telvifen.cubism.setting

import com.telvifen.cubism.doc.model.CLabelColorType

/**
 * ラベルカラーの選択肢。
 */
object LabelColorSettings {
    /** A colour of the choice, shown by its [label]. */
    data class LabelColorEntry(val color: CLabelColorType, val label: String) {
        /**
         * Anything that renders entries through toString shows the label, not the data-class form.
         */
        override fun toString(): String = label
    }

    /** The preset colours, in menu order (the custom colour is not among them). */
    val onColorChanged: List<LabelColorEntry>
        get() = LabelColorPicker.getColorEntries().map { LabelColorEntry(it.color, it.label) }
}
