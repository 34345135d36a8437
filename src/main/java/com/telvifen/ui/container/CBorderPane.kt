/*
 * Wraps a Swing BorderLayout so that five widget slots (center, left, right, top and bottom) can
 * be read and written as properties. Every setter goes through setSlot, which first removes from
 * jPanel whatever component the layout holds for that constraint and then adds the new one. Every
 * getter asks the layout for the component in its slot and maps it back to a widget through
 * WidgetLookup. The inspector tree and the UI builder both work on these same five properties, and
 * the builder only fills an empty center.
 */
package com.telvifen.ui.container

import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.ui.CWidget
import com.telvifen.ui.WidgetLookup
import com.telvifen.uibuilder.actions.ChildBinder
import com.telvifen.util.DebugUtil
import com.telvifen.util.log.AppLogger
import java.awt.BorderLayout
import kotlin.reflect.KMutableProperty
import app.text.Messages

/**
 * BorderLayoutを用いたPane
 */
open class CBorderPane(
        center: CWidget? = null, top: CWidget? = null,
        bottom: CWidget? = null, left: CWidget? = null, right: CWidget? = null
) : CAbstractPane(), ICTreeAccessible {

    /** レイアウトマネージャーは BorderPane が完全に所有する */
    private val borderLayout = BorderLayout()

    /** 各位置のWidgetを取得 & 設定 */
    var center: CWidget?
        get() {
            // The layout itself, not jPanel, is asked which component sits in CENTER, so the
            // result is null when nothing was added with that constraint; a component that is
            // found is mapped back to its widget.
            val c = borderLayout.getLayoutComponent(BorderLayout.CENTER)
            return (c?.let { WidgetLookup.findWidget(it) })
        }
        set(v) {
            // A null value does not clear the slot: the current center stays, and the only effect
            // is a log line when local debugging is on.
            if (v != null) {
                // BorderLayout keeps one component per slot, so the previous component is removed
                // from jPanel before the new one is added.
                setSlot(v, BorderLayout.CENTER)
            } else {
                if (DebugUtil.isLocalDebug) {
                    AppLogger.instance.info(Messages.instance.translate("center\u304cnull\u3067\u3059"))
                }
            }
        }

    /**
     * The JvmName gives Java callers a name distinct from the setter Kotlin generates for the
     * center property, which would otherwise clash on the JVM; setLeft and setTop are renamed for
     * the same reason.
     */
    @JvmName("setCenterWidget")
    fun setCenter(v: CWidget?) {
        center = v
    }

    @JvmName("setLeftWidget")
    fun setLeft(v: CWidget?) {
        left = v
    }

    @JvmName("setTopWidget")
    fun setTop(v: CWidget?) {
        top = v
    }

    /** 既存のcenterを置き換える */
    fun replaceCenter_testImpl(center: CWidget) {
        // Does the same remove-then-add as setSlot for CENTER, but only accepts a non-null widget.
        val curCenter = borderLayout.getLayoutComponent(BorderLayout.CENTER)
        if (curCenter != null) {
            jPanel.remove(curCenter)
        }

        jPanel.add(center.jComponent, BorderLayout.CENTER)
    }

    private fun setSlot(v: CWidget?, constraint: String) {
        // Removing first keeps one component per constraint; a null v simply empties the slot, so
        // left, right, top and bottom can be cleared while center cannot.
        borderLayout.getLayoutComponent(constraint)?.let { jPanel.remove(it) }
        if (v != null) jPanel.add(v.jComponent, constraint)
    }

    var left: CWidget?
        get() {
            val comp = borderLayout.getLayoutComponent(BorderLayout.WEST)
            return (comp?.let { WidgetLookup.findWidget(it) })
        }
        set(v) = setSlot(v, BorderLayout.WEST)

    var right: CWidget?
        get() {
            val comp = borderLayout.getLayoutComponent(BorderLayout.EAST)
            return (comp?.let { WidgetLookup.findWidget(it) })
        }
        set(v) = setSlot(v, BorderLayout.EAST)

    var top: CWidget?
        get() {
            val comp = borderLayout.getLayoutComponent(BorderLayout.NORTH)
            return (comp?.let { WidgetLookup.findWidget(it) })
        }
        set(v) = setSlot(v, BorderLayout.NORTH)

    var bottom: CWidget?
        get() {
            val comp = borderLayout.getLayoutComponent(BorderLayout.SOUTH)
            return (comp?.let { WidgetLookup.findWidget(it) })
        }
        set(v) = setSlot(v, BorderLayout.SOUTH)

    init {

        // Must run before the slot assignments, because the getters and setSlot read borderLayout,
        // and it only learns of components that are added while it is jPanel's layout.
        jPanel.layout = borderLayout
        if (center != null)
            this.center = center

        if (left != null)
            this.left = left

        if (right != null)
            this.right = right

        if (top != null)
            this.top = top

        if (bottom != null)
            this.bottom = bottom
    }

    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        override fun getText(f: TreeSelector) = "CBorderPane"

        override fun getChildren(f: TreeSelector): List<*> {
            // Lists the filled slots as name-to-widget pairs in the order center, left, right,
            // top, bottom; with only center and bottom set, the result is [(center, w1), (bottom,
            // w2)].
            return listOfNotNull(
                    pairOrNull("center", this@CBorderPane.center),
                    pairOrNull("left", this@CBorderPane.left),
                    pairOrNull("right", this@CBorderPane.right),
                    pairOrNull("top", this@CBorderPane.top),
                    pairOrNull("bottom", this@CBorderPane.bottom)
            )
        }

        private fun pairOrNull(s: String, center: CWidget?): Pair<String, CWidget>? {
            if (center == null) return null
            return s to center
        }
    }

    @DontSerialize
    override var uibuilderSupport: ChildBinder = BorderPaneSupport()

    inner class BorderPaneSupport : ChildBinder {
        override fun getProperties(): Array<KMutableProperty<*>> {
            return arrayOf(
                    CBorderPane::top, CBorderPane::left, CBorderPane::center,
                    CBorderPane::right, CBorderPane::bottom
            )
        }

        override fun insertChildren(container: CContainer, list: List<CWidget>, index: Int) {
            // Only a single widget can be inserted; for any other list size a warning is logged
            // and nothing changes.
            if (list.size != 1) {
                AppLogger.instance.warn(Messages.instance.translate("CBorderPane\u306b ${list.size}\u500b\u306e\u8981\u7d20\u3092\u4e00\u62ec\u633f\u5165\u3059\u308b\u3053\u3068\u306f\u51fa\u6765\u307e\u305b\u3093"))
                return
            }
            container as CBorderPane
            // An occupied center is never replaced here; the widget goes into center only while it
            // is empty.
            if (container.center != null) {
                AppLogger.instance.warn(Messages.instance.translate("CBorderPane # center \u306b\u306f\u65e2\u306b\u5b50\u8981\u7d20\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u3059"))
                return
            }
            container.center = list[0]
        }
    }
}
