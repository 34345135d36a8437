package com.telvifen.ui.container

import com.telvifen.ui.CWidget
import java.awt.CardLayout

/**
 * 名前を付けた子要素 (card) を1つずつ表示するPane. The first card added is shown until
 * [showCard] picks another.
 */
open class CCardPane : CAbstractPane() {

    private val cardLayout = CardLayout()

    init {
        jPanel.layout = cardLayout
    }

    /** [name] の名前で [widget] を加える */
    fun addCard(widget: CWidget, name: String) {
        jPanel.add(widget.jComponent, name)
        revalidate()
    }

    /** [name] のカードを表示する */
    fun showCard(name: String) {
        // An unknown name leaves the current card shown.
        cardLayout.show(jPanel, name)
    }

    /** Adding without a name uses the child's position as its name. */
    override fun add(child: CWidget, _index: Int) {
        // Named by the count before adding, so the first child is "0" and the second "1". The
        // index is ignored.
        addCard(child, childrenCount.toString())
    }
}
