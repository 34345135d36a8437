package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.CEViewContext_ModelingView

/**
 * Base of the toolbars drawn over a modeling view; the view passes the actions on the toolbar's
 * entities to [handleAction].
 */
abstract class ViewToolbarBase(view: CEViewContext_ModelingView) : ActionHandler(view) {
    /** The view the toolbar belongs to. */
    open val modelingView: CEViewContext_ModelingView = view

    /** Shows or hides the vertices of the view (the vertex view toggle of the toolbar). */
    abstract fun showVertexView()
}
