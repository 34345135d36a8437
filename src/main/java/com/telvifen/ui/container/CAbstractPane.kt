/*
 * Base for panel containers whose Swing component is a SizedPanel. The panel is installed as
 * jComponent in each constructor before any child is added, and jPanel casts it back. It also lets
 * callers set a paint function that draws over the children.
 */
package com.telvifen.ui.container

import com.telvifen.ui.CPainter
import com.telvifen.ui.CWidget
import com.telvifen.ui.IPaintable
import com.telvifen.ui.swingImpl.SizedPanel
import java.awt.Graphics
import javax.swing.JPanel

/**
 * [JPanel] コントロールの基底クラス
 */
abstract class CAbstractPane : CContainer, IPaintable {

    /** @suppress */
    override var internal_paintFunc: ((CPainter) -> Unit)? = null

    /**
     * 内部 [JPanel] を返します。
     */
    val jPanel: JPanel
        /**
         * JvmName gives this getter another JVM name, so it does not clash with the explicit
         * getJPanel below.
         */
        @JvmName("jPanelValue") get() = jComponent!! as JPanel

    fun getJPanel(): JPanel = jPanel

    /**
     * デフォルトコンストラクタ
     */
    constructor() {
        // The panel has to be in place before anything reads jPanel, because the cast assumes
        // jComponent is a JPanel.
        super.jComponent = SizedPanel()
    }

    /**
     * 指定された [CWidget] のListを使用してパネルを作成します。
     *
     * @param children 子の [CWidget]
     */
    constructor(vararg children: CWidget) {
        super.jComponent = SizedPanel()
        // The children are added in argument order, after the panel exists.
        children.forEach { add(it) }
    }

    /**
     * 子要素の上に描く関数を設定する (see [IPaintable.installPaintFunc]).
     */
    fun setOnRepaint(function: (CPainter) -> Unit) {
        installPaintFunc(function)
        // The repaint lets the new paint function show at once rather than at the next Swing
        // repaint.
        jPanel.repaint()
    }

    /** @suppress */
    fun paint(gr: Graphics?) {
        jComponent.paint(gr)
    }

}
