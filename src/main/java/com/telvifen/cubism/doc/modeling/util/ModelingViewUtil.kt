package com.telvifen.cubism.doc.modeling.util

import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_ModelingView

/**
 * What a modeling view does when it becomes the current view, stops being it, or is refreshed.
 */
object ModelingViewUtil {
    /**
     * [viewContext] becomes the current view: the model it shows becomes the current instance of
     * its model, so that edits work on it.
     */
    fun applyViewContext(viewContext: CEViewContext?) {
        // Null or any other kind of view context is ignored; every method here does the same.
        val view = viewContext as? CEViewContext_ModelingView ?: return
        val model = view.model
        val instances = model.source.modelInstances
        // Moves the model to the end of the instances, which makes it current; already last or
        // absent, the list is left as it is.
        if (instances.lastOrNull() !== model && instances.remove(model)) instances.add(model)
    }

    /** [viewContext] stops being the current view: what the pointer hovered over is forgotten. */
    fun releaseViewContext(viewContext: CEViewContext?) {
        val view = viewContext as? CEViewContext_ModelingView ?: return
        view.doc.currentEditMode.selector.clearHoveringObject()
    }

    /** The model of [viewContext] is built again from its model and shown. */
    fun refreshViewContext(viewContext: CEViewContext?) {
        val view = viewContext as? CEViewContext_ModelingView ?: return
        // The instance is rebuilt before the updater runs, so the update reads the new instance.
        view.model.reinitModelInstance()
        ModelUpdater.instance.updateModel(view, view.model)
        view.completePack.repaintCanvas()
    }

    /** The camera of [viewContext] shows the whole canvas again. */
    fun resetViewContext(viewContext: CEViewContext?) {
        val view = viewContext as? CEViewContext_ModelingView ?: return
        view.resetLayout()
        view.completePack.repaintCanvas()
    }
}
