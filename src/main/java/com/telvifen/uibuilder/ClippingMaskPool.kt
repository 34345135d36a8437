package com.telvifen.uibuilder

import com.telvifen.ui.CWidget

/**
 * The source of a builder's layout settings ([LayoutConfig]); it also tells the order of widgets
 * in their containers.
 */
interface ClippingMaskPool {
    companion object {
        /** The index of [widget] in its container, -1 when it has none. */
        fun orderOf(widget: CWidget): Int = widget.parent?.getIndexOf(widget) ?: -1
    }
}
