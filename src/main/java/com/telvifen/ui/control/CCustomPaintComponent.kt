/*
 * Gives a widget whose drawing is supplied by the caller: the painting function lives in
 * internal_paintFunc, the IPaintable hook, and onRepaint stores it there and repaints the
 * SizedPanel so the new drawing shows at once.
 */
package com.telvifen.ui.control

import com.telvifen.inspector.HideInInspector
import com.telvifen.ui.CPainter
import com.telvifen.ui.CWidget
import com.telvifen.ui.IPaintable
import com.telvifen.ui.swingImpl.SizedPanel
import javax.swing.JPanel

/**
 * 描画処理を自由に設定できるコンポーネント. The function set as [onRepaint] draws the component
 * (over its background) at every paint.
 */
open class CCustomPaintComponent : CWidget(), IPaintable {

    @HideInInspector
    val jPanel: JPanel
        get() = jComponent as JPanel

    /** @suppress */
    override var internal_paintFunc: ((CPainter) -> Unit)? = null

    init {
        jComponent = SizedPanel()
    }

    /** 描画処理 */
    var onRepaint: ((CPainter) -> Unit)?
        get() = internal_paintFunc
        set(v) {
            internal_paintFunc = v
            jPanel.repaint()
        }

    /**
     * Renamed for the JVM because the property's own setter already compiles to setOnRepaint
     * taking the same function type.
     */
    @JvmName("setOnRepaintFunc")
    fun setOnRepaint(f: (CPainter) -> Unit) {
        onRepaint = f
    }
}
