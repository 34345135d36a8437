/*
 * Orders palette entries from top to bottom by the y coordinate of each one's main widget
 * rectangle. Both arguments are cast to PaletteColors, so any other type throws
 * ClassCastException.
 */
package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.view.palette.parameter.ui.PaletteColors
import kotlin.comparisons.compareValues

class ParamYComparator<T> : Comparator<Any> {
    override fun compare(o1: Any, o2: Any): Int {
        val color1 = o1 as PaletteColors
        val color2 = o2 as PaletteColors
        val y1 = color1.mainWidget.rect.y
        val y2 = color2.mainWidget.rect.y
        return compareValues(y1, y2)
    }
}
