/*
 * Wraps a Swing split pane that receives both children at construction. The orientation is mapped
 * to Swing's split constants, and the divider width is the one shared with CSplitPane.
 */
package com.telvifen.ui.container

import com.telvifen.ui.CWidget
import com.telvifen.ui.alignment.Orientation
import com.telvifen.ui.swingImpl.PrefSizeSplitPane
import javax.swing.JSplitPane

/**
 * 2つの子要素を仕切りで分けるPane, built with both children.
 *
 * @param orientation HORIZONTAL: [left] beside [right], VERTICAL: [left] above [right]
 * @param continuousLayout 仕切りを動かす間も中身を配置し直すか
 */
open class CSplitPane2(
    orientation: Orientation,
    continuousLayout: Boolean,
    left: CWidget,
    right: CWidget
) : CContainer() {

    val jSplitPane: JSplitPane = PrefSizeSplitPane(
        if (orientation == Orientation.VERTICAL) JSplitPane.VERTICAL_SPLIT else JSplitPane.HORIZONTAL_SPLIT,
        continuousLayout
    ).also {
        it.leftComponent = left.jComponent
        it.rightComponent = right.jComponent
        it.dividerSize = CSplitPane.dividerWidth
    }

    init {
        jComponent = jSplitPane
    }

    /**
     * Compiled under the name jSplitPaneValue, so it does not clash on the JVM with the
     * getJSplitPane that the property above already generates.
     */
    @JvmName("jSplitPaneValue")
    fun getJSplitPane(): JSplitPane = jSplitPane

    /** 仕切りの位置 */
    var dividerLocation: Int
        get() = jSplitPane.dividerLocation
        set(v) {
            jSplitPane.dividerLocation = v
        }
}
