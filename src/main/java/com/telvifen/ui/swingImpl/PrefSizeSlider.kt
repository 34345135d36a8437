/*
 * A JSlider whose preferred size is passed through adjustPreferredSize from IUserPreferredSize;
 * each constructor forwards its arguments unchanged to the matching JSlider constructor.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.IUserPreferredSize
import java.awt.Dimension
import javax.swing.JSlider

class PrefSizeSlider : JSlider, IUserPreferredSize {
    override var userPrefW = -1
    override var userPrefH = -1

    constructor() : super()
    constructor(orientation: Int) : super(orientation)
    constructor(min: Int, max: Int) : super(min, max)
    constructor(min: Int, max: Int, value: Int) : super(min, max, value)
    constructor(orientation: Int, min: Int, max: Int, value: Int) : super(orientation, min, max, value)

    override fun getPreferredSize(): Dimension? = adjustPreferredSize(super.getPreferredSize())
}
