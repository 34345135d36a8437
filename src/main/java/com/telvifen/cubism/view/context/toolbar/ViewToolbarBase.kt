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

    /** Fits the selected warp deformers to the objects under them, in the current form. */
    abstract fun resizeToFitContent()

    /** Fits the selected warp deformers to the objects under them, in every keyform. */
    abstract fun resizeToFitContentAllParameters()

    /** Selects a part chosen from the list of the model's parts. */
    abstract fun choosePartFromList()

    /** Binds the selected objects to the parameter selected in the parameter palette. */
    abstract fun bindKeyform()

    /** Multiplies the opacity of the selected drawables' keyforms by a factor asked. */
    abstract fun multiplyOpacity()

    /** Gives the selected drawables draw orders from their stacking in the model. */
    abstract fun applyZDepth()

    /** Sets the draw order asked on every keyform of the selected drawables. */
    abstract fun applyDrawOrder()

    /** Starts the four-corner (quad) transform handler over the selection. */
    abstract fun applyQuadTransform()
}
