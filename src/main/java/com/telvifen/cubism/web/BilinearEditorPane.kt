/*
 * Paints the editor pane through a copy of the graphics context that asks for bilinear
 * interpolation, so scaled images on the page are smoothed; contexts that are not Graphics2D are
 * painted unchanged.
 */
package com.telvifen.cubism.web

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

import javax.swing.JEditorPane

/**
 * JEditorPaneの画像をバイリニア補間で描画する
 */
internal class BilinearEditorPane : JEditorPane() {
    override fun paint(g: Graphics?) {
        if (g is Graphics2D) {
            val newG = g.create() as Graphics2D
            newG.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR
            )
            super.paint(newG)
            newG.dispose()
        } else {
            super.paint(g)
        }
    }
}
