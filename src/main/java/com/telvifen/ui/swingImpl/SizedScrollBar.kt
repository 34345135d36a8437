/*
 * Scroll bar that applies ScrollBarStyler in each of its three constructors and reports its
 * Swing-computed preferred size passed through resolvePreferredSize with the user-set width and
 * height.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.IUserPreferredSize
import java.awt.Dimension
import javax.swing.JScrollBar

class SizedScrollBar : JScrollBar,
    IUserPreferredSize {

    // optional preferred sizes

    private var prefWidth = -1
    private var prefHeight = -1

    constructor() : super() {
        // Runs after JScrollBar has set up its model and delegate, so the styling acts on a fully
        // built bar.
        ScrollBarStyler.styleScrollBar(this)
    }

    constructor(orientation: Int) : super(orientation) {
        ScrollBarStyler.styleScrollBar(this)
    }

    constructor(orientation: Int, value: Int, extent: Int, min: Int, max: Int) : super(orientation, value, extent, min, max) {
        ScrollBarStyler.styleScrollBar(this)
    }

    // override default preferred size methods

    override fun getPreferredSize(): Dimension? =
        resolvePreferredSize(super.getPreferredSize())

    override var userPrefW: Int
        get() = prefWidth
        set(w) {
            prefWidth = w
        }

    override var userPrefH: Int
        get() = prefHeight
        set(h) {
            prefHeight = h
        }
}
