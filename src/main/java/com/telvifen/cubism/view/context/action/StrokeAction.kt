package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.view.context.CEViewContext_ModelingView

/** Commands on the strokes drawn for a stroke mesh. */
sealed class StrokeAction {
    abstract fun execute(view: CEViewContext_ModelingView)

    /** Drops the strokes drawn so far. */
    object Clear : StrokeAction() {
        val instance get() = this

        override fun execute(view: CEViewContext_ModelingView) {
            view.strokeDataManager.clearPaths()
            // The canvas is repainted so the cleared strokes stop showing at once.
            view.completePack.repaintCanvas()
        }
    }
}
