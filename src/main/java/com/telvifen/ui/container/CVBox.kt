package com.telvifen.ui.container

import com.telvifen.ui.CWidget
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.container.layout.VerticalLayout

/**
 * 子要素を縦に並べるPane.
 * Children get their preferred height and the full width; [setVgrow] lets a child take the
 * remaining height.
 */
open class CVBox() : CAbstractPane() {

    private val verticalLayout = VerticalLayout()

    init {
        jPanel.layout = verticalLayout
    }

    /**
     * This takes an array, not a vararg, unlike CHBox.
     */
    constructor(children: Array<out CWidget>) : this() {
        children.forEach { add(it) }
    }

    /** 子要素の間隔 */
    var spacing: Int
        get() = verticalLayout.spacing
        /**
         * The setter is renamed on the JVM so that setSpacing(int) stays free for the function
         * below.
         */
        @JvmName("setSpacing_")
        set(v) {
            verticalLayout.spacing = v
            revalidate()
        }

    fun setSpacing(v: Int) {
        spacing = v
    }

    /**
     * 子要素 [child] の縦方向の伸長規定を設定する
     */
    fun setVgrow(child: CWidget, policy: FillPolicy) {
        // The policy is keyed by the Swing component, not the widget.
        verticalLayout.setPolicy(child.jComponent, policy)
        revalidate()
    }

    override fun remove(child: CWidget) {
        super.remove(child)
        // The layout keeps policies per component, so without this the removed child's entry would
        // stay in its map.
        verticalLayout.removePolicy(child.jComponent)
    }
}
