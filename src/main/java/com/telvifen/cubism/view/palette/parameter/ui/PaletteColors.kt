package com.telvifen.cubism.view.palette.parameter.ui

import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.group.ICParameterGroupEntry
import com.telvifen.type.CColor
import com.telvifen.type.CParameterGroupEntryGuid
import com.telvifen.ui.CWidget
import com.telvifen.util.MathUtil
import java.awt.event.MouseEvent
import kotlin.math.abs

/**
 * パラメータパレットの行: a row of the parameter palette (a parameter, two combined parameters or a
 * group). Its companion holds the colours of the rows.
 */
interface PaletteColors {

    /** The widget of the row. */
    val mainWidget: CWidget

    /** The parameters of the row (none for a group row). */
    fun getParameters(): List<CParameterSource>

    /** The guids of the entries the row shows. */
    fun getTargetGuids(): List<CParameterGroupEntryGuid>

    fun isTarget(guid: CParameterGroupEntryGuid): Boolean

    fun isTarget(entry: ICParameterGroupEntry): Boolean

    /** The name shown (null when the row has none). */
    fun getParameterName(): String?

    /** Shows the row as selected or not. */
    fun updateSelection(selected: Boolean)

    /**
     * Does nothing by default; rows that react to the click override it.
     */
    fun setOnLeftSingleClicked(event: MouseEvent) {}

    fun setOnLeftDoubleClicked(event: MouseEvent) {}

    /** Opens the row's menu of operations. */
    fun showOperatePopup() {}

    /** [value] rounded to the digits shown for the range of [parameter] (2 up to a range of 4, else 1). */
    fun reformatDigits(value: Float, parameter: CParameterSource): Float =
        if (abs(parameter.maxValue - parameter.minValue) <= 4f) MathUtil.roundHalfUpToDigits(value, 2)
        else MathUtil.roundHalfUpToDigits(value, 1)

    /**
     * Every colour here is read from [ColorChoice] when asked for, so the rows follow it without
     * keeping colours of their own.
     */
    companion object {
        /** The colours of the rows ([ColorChoice]), by this name too. */
        @get:JvmName("getColorChoice_")
        val ColorChoice: ColorChoice
            get() = com.telvifen.cubism.view.palette.parameter.ui.ColorChoice

        // The same object as [ColorChoice]. Both getters would be named getColorChoice on the JVM,
        // which is why the other one has its own JvmName.
        val colorChoice: ColorChoice
            get() = com.telvifen.cubism.view.palette.parameter.ui.ColorChoice

        /** [color] as shown on the palette (null: the panel background). */
        fun toDisplayColor(color: CColor?): CColor = colorChoice.colorFor(color)

        // Gives the same colour as [toDisplayColor] and [toUiColor]; all three go through
        // colorFor.
        fun backColorOf(color: CColor?): CColor = colorChoice.colorFor(color)

        /** The background of a row with the visibility colour [color]. */
        fun toUiColor(color: CColor?): CColor = colorChoice.colorFor(color)

        fun selectionColor(): CColor = colorChoice.selectionBackground()

        fun spacerColor(): CColor = colorChoice.spacerBackground()

        /** The background of a row without a colour. */
        fun rowColor(): CColor = colorChoice.panelBackground
    }
}
