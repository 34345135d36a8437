package com.telvifen.ui.swingImpl

import java.awt.Graphics

/**
 * The Swing text field of a CTextField: a [PrefSizeTextField] that lets its widget paint over the
 * field after the look and feel has ([postPaint]).
 */
open class SwingTextFieldImpl : PrefSizeTextField() {
    var postPaint: ((Graphics?) -> Unit)? = null

    override fun paintComponent(g: Graphics?) {
        super.paintComponent(g)
        val f = postPaint ?: return
        // The hook draws on a copy of the graphics, so changes it makes to translation, clip or
        // color do not reach the caller.
        val g2 = g?.create()
        try {
            f(g2)
        } finally {
            g2?.dispose()
        }
    }
}
