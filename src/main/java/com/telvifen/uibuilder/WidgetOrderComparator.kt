/*
 * Orders widgets by the value ClippingMaskPool.orderOf gives each one; a null or non-CWidget
 * argument makes the cast throw.
 */
package com.telvifen.uibuilder

import com.telvifen.ui.CWidget

internal class WidgetOrderComparator<T> : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int = ClippingMaskPool.orderOf(left as CWidget).compareTo(ClippingMaskPool.orderOf(right as CWidget))
}
