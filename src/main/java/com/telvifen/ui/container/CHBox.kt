package com.telvifen.ui.container

import com.telvifen.ui.CWidget
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.container.layout.HorizontalFillLayout

/**
 * 子要素を横に並べるPane.
 * Children get their preferred width and the full height; [setHgrow] lets a child take the
 * remaining width.
 */
open class CHBox() : CAbstractPane() {

    private val horizontalLayout = HorizontalFillLayout()

    init {
        jPanel.layout = horizontalLayout
    }

    constructor(vararg children: CWidget) : this() {
        children.forEach { add(it) }
    }

    /** 子要素の間隔 */
    var spacing: Int
        get() = horizontalLayout.spacing
        /**
         * The setter is renamed on the JVM so that setSpacing(int) stays free for the function
         * below.
         */
        @JvmName("setSpacingValue") set(v) {
            horizontalLayout.spacing = v
            revalidate()
        }

    fun setSpacing(v: Int) {
        spacing = v
    }

    /**
     * 子要素 [child] の横方向の伸長規定を設定する
     */
    fun setHgrow(child: CWidget, policy: FillPolicy) {
        // The policy is keyed by the Swing component, not the widget. Revalidating makes the new
        // share of width take effect.
        horizontalLayout.setPolicy(child.jComponent, policy)
        revalidate()
    }

    override fun remove(child: CWidget) {
        super.remove(child)
        // The layout keeps policies per component, so without this the removed child's entry would
        // stay in its map.
        horizontalLayout.removePolicy(child.jComponent)
    }
}
