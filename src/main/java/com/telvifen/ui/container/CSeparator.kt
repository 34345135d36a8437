package com.telvifen.ui.container

import com.telvifen.ui.CWidget
import com.telvifen.ui.alignment.Orientation
import com.telvifen.ui.swingImpl.JSeparatorEx
import javax.swing.SwingConstants

/**
 * 区切り線. A vertical separator (the default, for a row of buttons) takes [size] pixels of width
 * with the line in its middle; a horizontal one takes [size] pixels of height.
 */
class CSeparator(size: Int = 8, orientation: Orientation = Orientation.VERTICAL) : CWidget() {

    init {
        jComponent = JSeparatorEx(
            if (orientation == Orientation.VERTICAL) SwingConstants.VERTICAL else SwingConstants.HORIZONTAL
        ).also {
            // Only the size across the line is fixed; the size along it is left to the container.
            if (orientation == Orientation.VERTICAL) it.userPrefW = size else it.userPrefH = size
        }
    }
}
