/*
 * Abstract base for Swing LayoutManager2 layouts. The registration callbacks do nothing, so
 * subclasses read the container's components directly on each pass. The size and alignment queries
 * return fixed defaults (zero alignment, null maximum, 20×20 preferred and minimum) and print a
 * not-implemented line to stdout. Subclasses override the queries they compute and share the
 * protected size helpers and the isDebug flag.
 */
package com.telvifen.ui.container.layout

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager2
import java.io.Serializable

/**
 * BoxLayoutの共通動作を切り出した抽象基底。  <br>
 * 未実装の項目はログを出力して既定値を返す。
 */
abstract class BoxLayoutBase : LayoutManager2, Serializable {

    /**
     * Debugログが出力される
     */
    private var debug = false

    /**
     * Read-only view for subclasses, which check it before printing their own layout diagnostics.
     */
    protected val isDebug: Boolean
        get() = debug

    /**
     * スタブ実装
     */
    override fun addLayoutComponent(comp: Component, constraints: Any?) {}

    /**
     * スタブ実装
     */
    override fun addLayoutComponent(name: String, comp: Component) {}


    /**
     * スタブ実装
     */
    override fun removeLayoutComponent(comp: Component) {}

    /**
     * デバッグ時のみログを出力する
     */
    override fun invalidateLayout(target: Container?) {
        // No layout state is cached here, so invalidation has nothing to discard and only logs.
        if (debug) println("invalidateLayout")
    }

    /**
     * コンポーネントのpreferredサイズを取得
     */
    protected fun preferredSizeOf(component: Component) = component.preferredSize

    /**
     * コンポーネントのminimumサイズを取得
     * @return minimumサイズ、未設定時はpreferredサイズ
     */
    protected fun minimumSizeOf(component: Component) =
        component.minimumSize ?: component.preferredSize


    /**
     * Each default from here on returns a fixed value and also prints, so any query that reaches
     * these defaults leaves a line on stdout every time Swing asks.
     */
    override fun getLayoutAlignmentY(target: Container?): Float =
        //TODO maybe, cache that.
        0.0f.also { println("getLayoutAlignmentY@${javaClass.simpleName}/notImpl") }

    override fun getLayoutAlignmentX(target: Container?): Float {
        //TODO maybe, cache that.
        return 0.0f.also { println("getLayoutAlignmentX@${javaClass.simpleName}/notImpl") }
    }

    override fun maximumLayoutSize(target: Container): Dimension? {
        //TODO maybe, cache that.
        return null.also { println("maximumLayoutSize@${javaClass.simpleName}/notImpl") }
    }

    /**
     * Unless overridden, Swing sizes the container from this 20×20 placeholder.
     */
    override fun preferredLayoutSize(target: Container): Dimension {
        //TODO maybe, cache that.
        return Dimension(20, 20).also { println("preferredLayoutSize@${javaClass.simpleName}/notImpl") }
    }

    override fun minimumLayoutSize(target: Container): Dimension {
        //TODO maybe, cache that.
        return Dimension(20, 20).also { println("minimumLayoutSize@VBoxLayout/notImpl") }
    }

    companion object
}
