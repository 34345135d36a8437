package com.telvifen.ui.container

import com.telvifen.type.CPoint
import com.telvifen.type.CSize
import com.telvifen.ui.CWidget
import com.telvifen.ui.WidgetLookup
import java.awt.Point
import javax.swing.JViewport

/**
 * スクロール領域の表示窓. It only looks at the [JViewport] of a scroll pane and is not a widget
 * itself, so the viewed widget's parent stays the scroll pane.
 */
class CViewport(val jViewport: JViewport) {

    /** 表示している Widget */
    val view: CWidget?
        get() = jViewport.view?.let { WidgetLookup.findWidget(it) }

    /** 表示位置 (the view's point shown at the top left corner) */
    var viewPosition: CPoint
        get() = jViewport.viewPosition.let { CPoint(it.x, it.y) }
        set(v) {
            jViewport.viewPosition = Point(v.x, v.y)
        }

    /** 表示窓の大きさ */
    val size: CSize
        get() = CSize(jViewport.width, jViewport.height)
}
