/*
 * Menu UI that stores a highlight flag from setHighlighted and exposes the base UI's mouse input
 * listener lazily.
 */
package com.telvifen.ui.swingImpl

import com.formdev.flatlaf.ui.FlatMenuUI
import javax.swing.event.MouseInputListener

class MenuUIEx : FlatMenuUI(), Highlightable {
    private var highlighted = false
    val mouseListener: MouseInputListener by lazy { mouseInputListener }

    override fun setHighlighted(highlighted: Boolean) {
        this.highlighted = highlighted
    }
}
