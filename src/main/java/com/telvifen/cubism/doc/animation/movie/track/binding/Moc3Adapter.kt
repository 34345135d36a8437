package com.telvifen.cubism.doc.animation.movie.track.binding

import com.telvifen.cubism.doc.animation.movie.track.resource.ICResourceRef
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.model.id.CParameterControllableId
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.id.CPartId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.sdk.cubism.core.CubismModel

/**
 * Reads a model of the native runtime (a moc3 file) into what a moc3 track works with: the
 * bindings of its objects (the draw indices of its drawables) and a model source holding its
 * parameters and parts. The runtime tells no deformers or affecters, so those bindings stay
 * empty.
 */
class Moc3Adapter {

    /**
     * Only drawable bindings are filled by load; deformer and affecter bindings stay empty.
     */
    private val deformerBindings = LinkedHashMap<CParameterControllableId, DeformerBinding>()
    private val drawableBindings = LinkedHashMap<CParameterControllableId, ParameterBinding>()
    private val affecterBindings = LinkedHashMap<CParameterControllableId, AffecterBinding>()

    private var modelSource: CModelSource? = null
    private var loadedFrom: CubismModel? = null

    fun getDeformerBindings(): Map<CParameterControllableId, DeformerBinding> = deformerBindings

    fun getDrawableBindings(): Map<CParameterControllableId, ParameterBinding> = drawableBindings

    fun getAffecterBindings(): Map<CParameterControllableId, AffecterBinding> = affecterBindings

    /** Reads the bindings of [sdkModel]; without a model (it could not be read) there are none. */
    fun load(sdkModel: CubismModel?, resourceRef: ICResourceRef<CubismModel>) {
        // Cleared first so a model that could not be read leaves no bindings of the previous one.
        deformerBindings.clear()
        drawableBindings.clear()
        affecterBindings.clear()
        modelSource = null
        // Recorded before the null check, so toModelSource sees which model the empty state
        // belongs to.
        loadedFrom = sdkModel
        sdkModel ?: return
        for (view in sdkModel.getDrawableViews()) {
            val binding = DrawableBinding()
            binding.index = view.getIndex()
            binding.drawableId = CDrawableId(view.getId())
            binding.drawIndices = view.getIndices().map { it.toInt() }.toIntArray()
            // Keyed by drawable id; a repeated id keeps the last view.
            drawableBindings[binding.drawableId] = binding
        }
    }

    /**
     * The model source of the moc3 file: its parameters (range, default) and parts; an empty model
     * named after the file when the runtime could not read it. Made once per load.
     */
    fun toModelSource(sdkModel: CubismModel?, resourceRef: ICResourceRef<CubismModel>): CModelSource {
        // Reused only for the very same model object. load clears it, so a new load always
        // rebuilds.
        modelSource?.takeIf { loadedFrom === sdkModel }?.let { return it }
        // Named after the file without its extension, or the resource name when there is no file.
        val name = resourceRef.srcFile?.nameWithoutExtension ?: resourceRef.name
        val source = CModelSource.create(name)
        if (sdkModel != null) {
            for (view in sdkModel.getParameterViews()) {
                val parameter = CParameterSource()
                parameter.id = CParameterId(view.getId())
                parameter.name = view.getId()
                parameter.minValue = view.getMinimumValue()
                parameter.maxValue = view.getMaximumValue()
                parameter.defaultValue = view.getDefaultValue()
                source.parameterSourceSet.add(parameter)
            }
            // Set up once the parameters are in, before parts are added. The second setup below
            // covers the parts and the empty model.
            source.setup()
            for (view in sdkModel.getPartViews()) {
                val part = CPartSource.create(view.getId(), source, CPartId(view.getId()))
                source.rootPart.handler.addPartChild(part)
            }
        }
        source.setup()
        modelSource = source
        loadedFrom = sdkModel
        return source
    }
}
