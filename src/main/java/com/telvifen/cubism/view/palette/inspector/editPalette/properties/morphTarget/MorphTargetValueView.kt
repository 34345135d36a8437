/*
 * Shows a read-only row of an icon and a text field that summarizes one value across the selected
 * parameters that accept morph targets. Callers pass the parameters and a function that reads a
 * float or a color from each. Parameters that are not morph-editable are dropped, null results are
 * skipped, and the rest are joined into one string: a single number or a min..max range for
 * floats, and "r, g, b" or "-, -, -" for colors. The row stays hidden while the text is blank. The
 * field width grows to fit the text, using the kind's sample width as a lower bound.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget

import app.text.Messages
import com.telvifen.cubism.view.palette.inspector.editPalette.ParameterControllable_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.target.MorphTargetEditor
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CFloatColor
import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import com.telvifen.ui.alignment.HorizontalAlignment
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTextField
import com.telvifen.util.FontFactory
import java.awt.Dimension
import kotlin.math.roundToInt

/**
 * decimalPlaces sets the number of digits in every float shown, and kind only chooses the sample
 * string that fixes the field's minimum width.
 */
class MorphTargetValueView(
    private val parameterId: String,
    private val decimalPlaces: Int,
    private val kind: SampleKind
) {
    val widget: CWidget get() = container

    private val container = CHBox()
    private val valueField = CTextField()

    /**
     * Sample strings are measured but never displayed; Color255x3 yields "255, 255, 255".
     */
    enum class SampleKind(val sampleText: String) {
        Int100("-100"),
        Float360("-360.0"),
        Color255x3(formatRgb(255, 255, 255))
    }

    init {
        // The label, the field and the row all use the icon's height, so the row is exactly as
        // tall as the icon.
        val iconHeight = icon.iconHeight

        val label = CLabel(icon).apply {
            prefHeight = iconHeight
            toolTipText = MorphTargetValueView.tooltipText
        }

        valueField.apply {
            // The field can't be edited or focused, so it only shows text set by updateText.
            isEditable = false
            prefHeight = iconHeight
            padding = CInsets(0, 2, 0, 2)
            jTextField.margin = null
            jTextField.isFocusable = false
            horizontalAlignment = HorizontalAlignment.LEFT
        }

        container.apply {
            add(label)
            add(valueField)
            // The row stays hidden until updateText receives non-blank text.
            isVisible = false
            prefHeight = iconHeight
        }

        // サンプル文字列の幅を最小サイズとして設定する
        valueField.jTextField.minimumSize = Dimension(measureTextWidth(valueField, kind), iconHeight)
    }

    // 引数の文字列を MorphTargetValueView に表示する
    private fun updateText(text: String) {
        // Returning early on unchanged text also skips measuring the width again.
        if (valueField.text == text) return

        valueField.text = text
        // An empty value list gives "", which hides the whole row; the width is left as it was.
        container.isVisible = text.isNotBlank()

        if (text.isNotBlank()) {
            updateWidth(text)
        }
    }

    // 引数に応じてテキストフィールドのサイズを更新する
    private fun updateWidth(text: String) {
        val width = measureTextWidth(valueField, text)
        val minWidth = valueField.minWidth
        // For example, a measured width of 40 and a minWidth of 60 give a preferred width of 60.
        valueField.prefWidth = if (width > minWidth) width else minWidth
    }

    // エディタを通して表示する値を更新する
    // - 表示する値が異なる場合は最小~最大の形式で表示する
    fun updateWithMorphValues(
        parameters: List<ParameterControllable_wrapperForInspector>,
        getEditor: (ParameterControllable_wrapperForInspector) -> MorphTargetEditor?
    ) {
        // If a parameter has no editor or no pre-clamp value, computeDisplayValue returns null and
        // collectValues drops it. The list is filtered here and again in collectValues.
        updateFloatValues(filterEditable(parameters)) { parameter ->
            computeDisplayValue(parameter, getEditor)
        }
    }

    // 指定した float 値を更新する
    // - モーフ対応していないパラメータは計算対象から除外する
    // - 表示する値が異なる場合は最小~最大の形式で表示する
    fun updateFloatValues(
        parameters: List<ParameterControllable_wrapperForInspector>,
        getValue: (ParameterControllable_wrapperForInspector) -> Float?
    ) {
        val values = collectValues(parameters, getValue)
        updateText(formatFloats(values))
    }

    // 指定した RGB 値を更新する
    // - モーフ対応していないパラメータは計算対象から除外する
    // - 表示する値が異なる場合は "-, -, -" で表示する
    fun updateColorValues(
        parameters: List<ParameterControllable_wrapperForInspector>,
        getColor: (ParameterControllable_wrapperForInspector) -> CFloatColor?
    ) {
        val colors = collectValues(parameters, getColor)
        updateText(formatColors(colors))
    }

    private fun <T> collectValues(
        parameters: List<ParameterControllable_wrapperForInspector>,
        getValue: (ParameterControllable_wrapperForInspector) -> T?
    ): List<T> {
        // Filtering runs before mapping, so getValue is called only on morph-editable parameters.
        // The result can be empty even when the input list is not.
        return filterEditable(parameters).mapNotNull(getValue)
    }

    private fun filterEditable(
        parameters: List<ParameterControllable_wrapperForInspector>
    ): List<ParameterControllable_wrapperForInspector> {
        return parameters.filter { it.isMorphTargetEditable() }
    }

    // 指定した parameter と editor を元に表示する値を計算して返す
    private fun computeDisplayValue(
        parameter: ParameterControllable_wrapperForInspector,
        getEditor: (ParameterControllable_wrapperForInspector) -> MorphTargetEditor?
    ): Float? {
        val editor = getEditor(parameter) ?: return null
        // The editor reads the value before clamping, then converts it into display units.
        val originalValue = editor.readPreClampValue(parameter.obj) ?: return null
        return editor.toDisplayValue(originalValue)
    }

    // 指定した float の値から文字列を作成する
    // - 全ての float 値が等しい場合は floatValue1 の形式で返す
    // - 全ての float 値が等しくない場合は floatValue1..floatValue2 の形式で返す
    private fun formatFloats(floatValues: List<Float>): String {
        if (floatValues.isEmpty()) return ""
        val first = floatValues.firstOrNull()
        // Exact equality is used. With decimalPlaces 1, [1.5, 1.5] gives "1.5", and [0.5, 2.0,
        // 1.0] gives "0.5..2.0".
        return if (first != null && floatValues.all { it == first }) {
            formatFloat(first)
        } else {
            val min = floatValues.minOrNull()
            val max = floatValues.maxOrNull()
            if (min != null && max != null) {
                formatRange(min, max)
            } else {
                " - "
            }
        }
    }

    private fun formatFloat(value: Float): String {
        // String.format uses the default locale, so the decimal separator follows the system
        // setting.
        return "%.${decimalPlaces}f".format(value)
    }

    private fun formatRange(min: Float, max: Float): String {
        return "${formatFloat(min)}..${formatFloat(max)}"
    }

    // 指定した color の値から文字列を作成する
    // - 全ての color 値が等しい場合は r, g, b の形式で返す
    // - 全ての color 値が等しくない場合は "-, -, -" で返す
    private fun formatColors(colors: List<CFloatColor>): String {
        if (colors.isEmpty()) return ""
        val first = colors.firstOrNull()
        // Equality uses CFloatColor's equals. Channels are scaled to 0..255 and rounded, so (1.0,
        // 0.5, 0.0) becomes "255, 128, 0".
        return if (first != null && colors.all { it == first }) {
            val r = (255 * first.r).roundToInt()
            val g = (255 * first.g).roundToInt()
            val b = (255 * first.b).roundToInt()
            formatRgb(r, g, b)
        } else {
            "-, -, -"
        }
    }

    companion object {
        /**
         * Both values are created once and shared by every instance.
         */
        private val tooltipText = Messages.translate("CUB3-3632")
        private val icon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/BlendShape_16x16_Default.png"))

        // テキストフィールドの文字列幅を measure して返す
        fun measureTextWidth(field: CTextField, kind: SampleKind): Int {
            return measureTextWidth(field, kind.sampleText)
        }

        private fun measureTextWidth(field: CTextField, text: String): Int {
            val metrics = field.jTextComponent.getFontMetrics(FontFactory.dialogFont().jFont)
            // The width is measured with the dialog font's metrics, not the field's own font, and
            // a fixed 9 is added to the string width.
            return metrics.stringWidth(text) + 9
        }

        // RGB 値を文字列化する
        private fun formatRgb(r: Int, g: Int, b: Int): String {
            return "$r, $g, $b"
        }
    }
}
