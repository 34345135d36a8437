/*
 * Panel with user-set preferred sizing that, after Swing paints it, lets the widget registered for
 * it in WidgetLookup draw on top through a CPainter wrapping the same Graphics.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.CPainter
import com.telvifen.ui.IPaintable
import com.telvifen.ui.IUserPreferredSize
import com.telvifen.ui.WidgetLookup
import java.awt.Dimension
import java.awt.Graphics
import java.awt.LayoutManager
import javax.swing.JPanel

/**
 * Sized JPanel
 */
open class SizedPanel : JPanel,
    IUserPreferredSize {

    // optional preferred sizes

    private var prefWidth = -1
    private var prefHeight = -1

    constructor() : super()

    constructor(layout: LayoutManager?) : super(layout)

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

    override fun paint(g: Graphics) {
        // Called first so the widget's drawing lands over the background, border and children.
        super.paint(g)
        // If no widget is registered, the widget is not IPaintable, or its paint function is null,
        // nothing extra is drawn.
        WidgetLookup.findWidget(this)?.let { widget ->
            (widget as? IPaintable)?.internal_paintFunc?.invoke(CPainter(g, widget))
        }
    }
}
