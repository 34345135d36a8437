package com.telvifen.ui.container

import java.awt.FlowLayout

/**
 * 子要素を横に流して並べるPane (wrapping to the next line when the width runs out).
 *
 * @param alignment FlowLayout の揃え (right by default, as for a row of dialog buttons)
 */
open class CFlowPane(alignment: Int = FlowLayout.RIGHT) : CAbstractPane() {

    init {
        // FlowLayout(int) keeps its default gaps of 5 pixels.
        jPanel.layout = FlowLayout(alignment)
    }
}
