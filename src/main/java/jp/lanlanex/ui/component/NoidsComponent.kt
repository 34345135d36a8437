package jp.lanlanex.ui.component

import com.telvifen.ui.CPainter
import com.telvifen.ui.IPaintable
import com.telvifen.ui.WidgetLookup
import java.awt.Graphics
import javax.swing.JComponent

/**
 * 描画だけを行う軽量コンポーネント. It has no look of its own: it fills its background when opaque
 * and then runs the paint function of its widget, when that widget is [IPaintable].
 */
open class NoidsComponent : JComponent() {

    override fun paintComponent(g: Graphics) {
        // Fills only when opaque; otherwise whatever lies behind shows through.
        if (isOpaque) {
            g.color = background
            g.fillRect(0, 0, width, height)
        }
        // With no widget, or one that is not IPaintable, nothing more is painted.
        WidgetLookup.findWidget(this)?.let { widget ->
            (widget as? IPaintable)?.internal_paintFunc?.invoke(CPainter(g, widget))
        }
    }
}
