package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSet

/**
 * The model shown in the viewer: an instance of [modelSource] of its own, whose parameters the
 * viewer moves (motions, physics, dragging) without touching the document's instances.
 *
 * @param model the instance to show; null to make one from [modelSource]
 * @param name the name of the instance
 */
class ViewerModelData(modelSource: CModelSource, model: CModel?, name: String) {

    /** The instance and its drawing. */
    val renderer: ModelRenderer = ModelRenderer(modelSource, model, name)

    val model: CModel
        get() = renderer.model

    val canvasWidth: Int
        get() = renderer.canvasWidth

    val canvasHeight: Int
        get() = renderer.canvasHeight

    /** The parameters of the instance. */
    val parameters: CParameterSet
        get() = renderer.parameterSet

    /** Parameters the user holds (drags) in the viewer; the physics output is not shown for them. */
    private val heldParameterIds = LinkedHashSet<CParameterId>()

    /**
     * Listeners are null until set. Setting null removes them.
     */
    private var onParameterChanged: ((CParameterId, Float, Boolean) -> Unit)? = null
    private var onUpdated: (() -> Unit)? = null

    fun model(): CModel = model

    fun parameterSet(): CParameterSet = parameters

    /** The model being shown, as edited in the document. */
    fun getCurrentModel(): CModelSource = renderer.modelSource

    /** [listener] is told of each parameter value set through [setParameterValue] (id, value, still changing). */
    fun setOnParameterChanged(listener: ((CParameterId, Float, Boolean) -> Unit)?) {
        onParameterChanged = listener
    }

    /** [listener] is told after each [update]. */
    fun setOnUpdated(listener: (() -> Unit)?) {
        onUpdated = listener
    }

    /**
     * changing = true marks the parameter held until a call with changing = false. The listener is
     * told after the value is set.
     */
    fun setParameterValue(id: CParameterId, value: Float, changing: Boolean = false) {
        parameters.setValue(id, value)
        if (changing) heldParameterIds.add(id) else heldParameterIds.remove(id)
        onParameterChanged?.invoke(id, value, changing)
    }

    /** The parameters the user holds, which the physics output leaves alone in the display. */
    fun excludedParameterIds(): Collection<CParameterId> = heldParameterIds.toList()

    /** Puts every parameter back to its default value. */
    fun resetParameters() {
        // Held ids are cleared too, so the physics output shows again for every parameter.
        heldParameterIds.clear()
        parameters.setDefaultValues()
    }

    /** The parameters changed for this frame: the instance is to be drawn again. */
    fun update() {
        // Marked updated before the listener runs, so the listener sees the frame as changed.
        parameters.setUpdated()
        onUpdated?.invoke()
    }
}
