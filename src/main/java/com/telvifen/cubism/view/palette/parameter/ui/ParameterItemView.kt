/*
 * Declares what a parameter palette row exposes: one or two parameter ids with their current
 * values, the controller and key snapping. Its companion holds shared icons and value helpers, and
 * the default methods round values and clamp percentages. The icons are created once, on first use
 * of the companion.
 */
package com.telvifen.cubism.view.palette.parameter.ui

import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.view.palette.parameter.ParameterPaletteController
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CIcon
import com.telvifen.type.CImageIcon
import com.telvifen.ui.FlatLaF.component.FlatLaFIcons
import com.telvifen.util.MathUtil
import res.Cubism3_Res
import kotlin.math.abs

//==============
// 描画用インタフェース
interface ParameterItemView : PaletteColors {
    val parameter1_id: CParameterId
    var param_currentValue: Float
    val parameter2_id: CParameterId?
    var paramSec_currentValue: Float
    val parameterUtils: ParameterPaletteController
    fun snapNearestKeyValue(v1: Float, v2: Float, isSelectOnly: Boolean)

    companion object IconSet {

        // Each icon pair loads the same image twice, dark-filtered for the normal state and
        // light-filtered for hover.
        val brokenChainIcon = FlatLaFIcons.getDarkFilteredIcon(
            ResolutionImageSet("image/icons/BrokenChain_12x20_Default.png")
        )
        val brokenChainIconHover = FlatLaFIcons.getLightFilteredIcon(
            ResolutionImageSet("image/icons/BrokenChain_12x20_Default.png")
        )
        val chainIcon = FlatLaFIcons.getDarkFilteredIcon(
            ResolutionImageSet("image/icons/Chain_12x20_Default.png")
        )
        val chainIconHover = FlatLaFIcons.getLightFilteredIcon(
            ResolutionImageSet("image/icons/Chain_12x20_Default.png")
        )
        // Loaded directly from resources without filtering; it serves as the disabled chain icon.
        val hideChainIcon = CImageIcon(Cubism3_Res.loadResource("image/icons/HideChain_12x20_Default.png"))

        val folderIcon = FlatLaFIcons.getDarkFilteredIcon(
            ResolutionImageSet("image/icons/Folder-Colored_16x16_Default.png")
        )
        val folderIconHover = FlatLaFIcons.getLightFilteredIcon(
            ResolutionImageSet("image/icons/Folder-Colored_16x16_Default.png")
        )
        val folderOpenIcon = FlatLaFIcons.getDarkFilteredIcon(
            ResolutionImageSet("image/icons/FolderOpen-Colored_16x16_Default.png")
        )
        val folderOpenIconHover = FlatLaFIcons.getLightFilteredIcon(
            ResolutionImageSet("image/icons/FolderOpen-Colored_16x16_Default.png")
        )

        // Plain, selected and disabled chain states map to the dark, light-filtered and unfiltered
        // hide icons.
        fun chainIcon(): CIcon = chainIcon

        /** The chain icon under the mouse or pressed. */
        fun chainIconSelected(): CIcon = chainIconHover

        fun chainIconDisabled(): CIcon = hideChainIcon

        /** The icons of the fold button of a parameter group row. */
        val icons = FoldIcons

        /**
         * Open (caret down) and closed ("sub", caret right) icons of a group's fold button, each for
         * a background like the theme's ("checked") and for the other kind ("unchecked").
         */
        object FoldIcons {
            /**
             * Each caret is filtered once into dark and light variants, which the four accessors
             * return unchanged.
             */
            private val open = ResolutionImageSet("image/icons/CaretDown_16x16_Default.png")
            private val closed = ResolutionImageSet("image/icons/CaretRight_16x16_Default.png")
            private val openDark = FlatLaFIcons.getDarkFilteredIcon(open)
            private val openLight = FlatLaFIcons.getLightFilteredIcon(open)
            private val closedDark = FlatLaFIcons.getDarkFilteredIcon(closed)
            private val closedLight = FlatLaFIcons.getLightFilteredIcon(closed)

            fun checkedIcon(): CIcon = openDark
            fun uncheckedIcon(): CIcon = openLight
            fun subCheckedIcon(): CIcon = closedDark
            fun subUncheckedIcon(): CIcon = closedLight
        }

        /** [value] brought into the range of [parameter] (see [normalizeValue]). */
        fun clampValue(parameter: CParameterSource, value: Float): Float = normalizeValue(parameter, value)

        // Repeating parameters wrap into min..max by the range, others are clamped; e.g. min -30,
        // max 30, value 50: 50 % 60 = 50 exceeds 30, so it becomes -10, while a non-repeating
        // parameter gives 30.
        fun normalizeValue(parameter: CParameterSource, value: Float): Float {
            val min = parameter.minValue
            val max = parameter.maxValue

            return if (parameter.isRepeat) {
                val range = max - min
                if (range > 0.0f) {
                    // Kotlin's % keeps the dividend's sign, so -70 with range 60 gives -10,
                    // already within -30..30 and left unshifted.
                    var nv = value % range
                    if (nv < min) {
                        nv += range
                    }
                    if (nv > max) {
                        nv -= range
                    }
                    nv
                } else {
                    // A zero or negative range returns the value unchanged, without clamping.
                    value
                }
            } else {
                // coerceIn throws IllegalArgumentException when min exceeds max.
                value.coerceIn(min, max)
            }
        }
    }

    //==============
    // 計算ロジック
    /**
     * パラメータ範囲に応じた数値丸め
     */
    fun roundValueForRange(value: Float, parameter: CParameterSource): Float {
        // abs makes the choice independent of min/max order; e.g. range 2 rounds 0.456 to 0.46,
        // range 60 rounds 12.34 to 12.3, and a range of exactly 4 still keeps two digits.
        val range = abs(parameter.maxValue - parameter.minValue)
        return if (range <= 4.0f) {
            // 範囲が小さい場合は2桁まで表示
            MathUtil.roundHalfUpToDigits(value, 2)
        } else {
            // 範囲が大きい場合は1桁まで表示
            MathUtil.roundHalfUpToDigits(value, 1)
        }
    }

    /**
     * パーセント表示用のクランプ
     */
    fun clampPercent(value: Int): Int {
        // Restricts to 70..100: 50 gives 70, 85 stays, 120 gives 100.
        return MathUtil.min(100, MathUtil.max(value, 70))
    }
}
