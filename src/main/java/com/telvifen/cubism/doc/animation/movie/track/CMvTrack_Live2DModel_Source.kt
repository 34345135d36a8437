package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.formAnimation.FormAnimationSet
import com.telvifen.cubism.doc.animation.io.IMotion3Exportable
import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_EyeBlink
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_FormEdit
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_LipSync
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DParameter
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DPartsVisible
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_VisualDefault
import com.telvifen.cubism.doc.animation.movie.effect.CMvParameter_Group
import com.telvifen.cubism.doc.animation.movie.effect.ICMvEffect_Calculation
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.track.resource.CResource_Linked_Model
import com.telvifen.cubism.doc.animation.movie.track.resource.event.CResourceEvent
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.EffectParameterType
import com.telvifen.cubism.doc.model.id.CMvParameterGroupId
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CResourceGuid
import com.telvifen.type.CTrackGuid
import jp.lanlanex.model3Dp.parts.range.PartsRange
import java.io.File

/**
 * A track showing a model file (a linked [CResource_Linked_Model]): its parameters and part
 * visibility are animated by the parameter and parts effects, lip sync and eye blink by their
 * effects when the model names the parameters for them, and the forms of its objects by the form
 * animation of the track.
 */
@SerializableClass
class CMvTrack_Live2DModel_Source : ICMvTrack_Linked<CModelSource>, IMotion3Exportable, ICubismModelCarrierTrack,
    IOnParameterKeyformsHolder {

    companion object {
        /**
         * A track for the model in [modelFile], in [sceneSource] (the caller adds it to a group).
         * The model resource of the animation for that file is shared when there is one.
         *
         * @throws IllegalStateException when the model cannot be read
         */
        fun create(sceneSource: CSceneSource, modelFile: File): CMvTrack_Live2DModel_Source {
            // A resource of another type for the file is not reused; a new model resource is made
            // instead.
            val resource = sceneSource.resourceManager.getResourceFor(modelFile) as? CResource_Linked_Model
                ?: CResource_Linked_Model(modelFile)
            // Checked before the track exists, because `createEffects` reads `model`, which throws
            // for an unreadable file.
            check(resource.isValid) { "model not loaded : ${modelFile.path}" }
            val track = CMvTrack_Live2DModel_Source(sceneSource, modelFile.nameWithoutExtension)
            // Order matters: the resource must be set before `createEffects` reads the model, and
            // `setup` runs last so `resetAttrs` finds the effects.
            track.setResource(resource)
            track.createEffects()
            track.setup(sceneSource)
            return track
        }
    }

    var keyParamEffect: CMvEffect_Live2DParameter? = null
        private set

    var partsVisibleEffect: CMvEffect_Live2DPartsVisible? = null
        private set

    var lipSyncEffect: CMvEffect_LipSync? = null
        private set

    var eyeBlinkEffect: CMvEffect_EyeBlink? = null
        private set

    var formEditEffect: CMvEffect_FormEdit? = null
        private set

    /** The form animation of the model objects on this track. */
    @get:JvmName("formAnimationSet_")
    var formAnimationSet: FormAnimationSet = FormAnimationSet(this)
        private set

    fun getFormAnimationSet(): FormAnimationSet = formAnimationSet

    @DontSerialize
    override val resourceRef: CResource_Linked_Model
        get() = super.resourceRef as CResource_Linked_Model

    /** The model file the track shows (null when its path is unset). */
    @DontSerialize
    val modelSourceFile: File?
        get() = resourceRef.srcFile

    /** The model of the track; throws when its file cannot be read. */
    @DontSerialize
    val model: CModelSource
        get() = resourceRef.data

    @Deprecated("for serialize")
    constructor() : super()

    constructor(sceneSource: CSceneSource, name: String) : super(sceneSource, name, CTrackGuid())

    private fun createEffects() {
        val model = this.model
        // each effect goes in front of the ones before, so the list ends as: eye blink, lip sync,
        // parameters, parts, visual, form edit
        formEditEffect = CMvEffect_FormEdit(this).also { effectManager.addEffect(it) }
        visualEffect = CMvEffect_VisualDefault(this, auto_created = true).also { effectManager.addEffect(it, 0) }
        partsVisibleEffect = CMvEffect_Live2DPartsVisible(this, model, PartsRange(), auto_created = true)
            .also { effectManager.addEffect(it, 0) }
        keyParamEffect = CMvEffect_Live2DParameter(this, model, PartsRange(), auto_created = true)
            .also { effectManager.addEffect(it, 0) }
        // Lip sync and eye blink exist only when the model names parameters for them; otherwise
        // their fields stay null.
        if (model.modelInfo.effectParameterGroups.getParameterGroup(EffectParameterType.LIPSYNC).isNotEmpty()) {
            lipSyncEffect = CMvEffect_LipSync(this, model).also { effectManager.addEffect(it, 0) }
        }
        if (model.modelInfo.effectParameterGroups.getParameterGroup(EffectParameterType.EYE_BLINK).isNotEmpty()) {
            eyeBlinkEffect = CMvEffect_EyeBlink(this, model).also { effectManager.addEffect(it, 0) }
        }
    }

    // RESOURCE ////////////////////////////////////////////////////////

    /** Links the track to [resource] (another file of the model) and refits its attributes. */
    fun replaceModelResource(resource: CResource_Linked_Model) {
        setResource(resource)
        // `resetAttrs` reads `model`, which throws for an unreadable file, so the attributes are
        // left as they are in that case.
        if (resource.isValid) resetAttrs()
        resetName()
        setDirty()
    }

    /** Same as [replaceModelResource]; used when the model file is relinked. */
    fun resetModel(resource: CResource_Linked_Model) = replaceModelResource(resource)

    override fun reloadPerformed(re: CResourceEvent) {
        // The attributes are refitted only while the model can be read.
        if (isSourceValid) resetAttrs()
        super.reloadPerformed(re)
    }

    override fun setup(sceneSource: CSceneSource) {
        super.setup(sceneSource)
        formAnimationSet.setup(this)
        // A track whose file is missing or unreadable keeps its saved attributes until the model
        // can be read again.
        if (isResourceFileExists && resourceRef.isValid) resetAttrs()
    }

    /** Drops the cached form animation state so it is built again from the keys. */
    fun resetFormEditInfo() {
        formAnimationSet.resetCache()
        setDirty()
    }

    // ATTRIBUTES //////////////////////////////////////////////////////

    /**
     * Fits the attributes to the model: attributes of removed parameters and parts are dropped,
     * the others take the names, ranges and defaults of the model, and new parameters and parts
     * get attributes.
     */
    private fun resetAttrs() {
        val model = this.model
        keyParamEffect?.let { effect ->
            for (attr in effect.attrList.toList()) {
                val parameter = CParameterIdParser.parse(attr.id)?.let { model.parameterSourceSet[it] }
                // An attribute that is not a float attribute, or whose id no longer names a model
                // parameter, is dropped.
                if (attr !is CMvAttrF || parameter == null) {
                    effect.removeAttr(attr)
                    continue
                }
                // An empty parameter name falls back to the id string.
                attr.name = parameter.name.ifEmpty { parameter.id.idString }
                attr.setGuid(parameter.guid)
                attr.getValueData()?.setBaseValue(parameter.getDefaultValue().toDouble())
                // A repeating parameter gets an open value range, and the model range becomes its
                // repeat range. `-Double.MAX_VALUE` is the lowest finite double, unlike
                // `Double.MIN_VALUE`, which is the smallest positive one.
                if (parameter.isRepeat) {
                    attr.setRepeat(true)
                    attr.setRangeMax(Double.MAX_VALUE)
                    attr.setRangeMin(-Double.MAX_VALUE)
                    attr.setRepeatMax(parameter.getRangeMax())
                    attr.setRepeatMin(parameter.getRangeMin())
                } else {
                    attr.setRepeat(false)
                    attr.setRangeMax(parameter.getRangeMax())
                    attr.setRangeMin(parameter.getRangeMin())
                }
            }
            // This runs after the removal loop, so only parameters with no attribute get one, and
            // running `resetAttrs` twice adds nothing.
            for (parameter in model.parameterSourceSet) {
                if (effect.getAttr(AttrIdConverter.toAttrId(parameter.id)) == null) effect.addAttr(parameter)
            }
            // This runs after the attributes are fitted, because the grouping files each remaining
            // attribute by its parameter.
            resetParameterGroups(effect, model)
        }
        partsVisibleEffect?.let { effect ->
            val prefix = CMvEffect_Live2DPartsVisible.getAttrIdPrefix()
            for (attr in effect.attrList.toList()) {
                // A part attribute's id is the prefix followed by the part id, compared as
                // strings; each attribute scans every part.
                val part = model.allParts.firstOrNull { prefix + it.id.idString == attr.id.idString }
                if (attr !is CMvAttrF || part == null) {
                    effect.removeAttr(attr)
                    continue
                }
                attr.name = part.getLocalName().ifEmpty { part.id.idString }
                attr.setGuid(part.guid)
                // The base value is 1.0 for a visible part and 0.0 for a hidden one.
                attr.getValueData()?.setBaseValue(if (part.isVisible()) 1.0 else 0.0)
            }
            for (part in model.allParts) {
                // An existing attribute is found by the same prefixed id, so it keeps its keys and
                // is not added twice.
                if (effect.attrList.none { it.id.idString == prefix + part.id.idString }) effect.addAttr(part)
            }
        }
    }

    /** Gives the parameter effect one folder per parameter group of the model and files each attribute in its group. */
    private fun resetParameterGroups(effect: CMvEffect_Live2DParameter, model: CModelSource) {
        val groups = effect.parameterGroupList
        // Groups are matched by id string, not guid. A group no longer in the model is dropped,
        // and a kept group takes the model's guid, because attributes are filed by that guid
        // below.
        groups.removeIf { group -> model.parameterGroupSet.none { it.id.idString == group.id.idString } }
        for (group in model.parameterGroupSet) {
            val existing = groups.firstOrNull { it.id.idString == group.id.idString }
            if (existing == null) {
                groups.add(CMvParameter_Group(CMvParameterGroupId(group.id.idString), group.guid))
            } else {
                existing.guid = group.guid
            }
        }
        for (attr in effect.attrList) {
            val parameter = CParameterIdParser.parse(attr.id)?.let { model.parameterSourceSet[it] }
            // The group is null when the parameter is gone, has no parent group, or its parent
            // guid matches no folder.
            attr.paramGroup = parameter?.parentGroupGuid?.let { parent -> groups.firstOrNull { it.guid == parent } }
        }
    }

    // INTERFACES //////////////////////////////////////////////////////

    override fun getTrackSource(): ICMvTrack_Source = this

    override fun getModelSource(): CModelSource = model

    override fun getResourceGuidExportable(): CResourceGuid? = _resourceGuid

    override fun getKeyParam(): CMvEffect_Live2DParameter? = keyParamEffect

    override fun getPartsVisible(): CMvEffect_Live2DPartsVisible? = partsVisibleEffect

    override fun getTrackVisualEffect(): CMvEffect_VisualDefault? = visualEffect

    override fun getLipSync(): CMvEffect_LipSync? = lipSyncEffect

    override fun getEyeBlink(): CMvEffect_EyeBlink? = eyeBlinkEffect

    /**
     * `toSortedMap` orders by key and `LinkedHashMap` keeps that order. The result is a new map,
     * so changing it leaves `userData` untouched.
     */
    override fun getTrackUserData(): HashMap<Int, String> = LinkedHashMap(userData.toSortedMap())

    /** The key values of [paramId] on the keyform grids of the model's objects. */
    override fun getKeyforms(paramId: CParameterId?): List<Float> {
        // The result is empty for a null id, an unreadable model, or a parameter the model does
        // not have.
        paramId ?: return emptyList()
        if (!isSourceValid) return emptyList()
        val parameter = model.parameterSourceSet[paramId] ?: return emptyList()
        // `distinct` keeps the first-seen order. For example, two objects keyed at -30, 0 and 30
        // give [-30, 0, 30] once.
        return model.allObjects
            .flatMap { obj -> obj.keyformGridSource.keyformBindings.filter { it.parameterGuid == parameter.guid } }
            .flatMap { it.keys }
            .distinct()
    }

    // DISPLAY /////////////////////////////////////////////////////////

    override fun createInstance(): CMvTrack_Live2DModel_Instance = CMvTrack_Live2DModel_Instance(this)

    /** The model canvas from the track origin, where the model instance draws it. */
    override fun getBounds(framePos: FramePos): GRectF {
        // Falls back to the base bounds because `model` throws for an unreadable file.
        if (!isSourceValid) return super.getBounds(framePos)
        val width = model.canvas.pixelWidth.toFloat()
        val height = model.canvas.pixelHeight.toFloat()
        return GRectF(originPoint.x, originPoint.y, width, height)
    }

    // COPY ////////////////////////////////////////////////////////////

    override fun deepCopy(param: CopyParam): CMvTrack_Live2DModel_Source {
        val copy = CMvTrack_Live2DModel_Source()
        copy.reinit(this, param)
        return copy
    }

    /** Copies the track; the copy shares the model resource and gets the copied effects. */
    override fun reinit(source: ICopyable, param: CopyParam) {
        // The type is checked before `super.reinit`, so nothing is copied on a mismatch.
        if (source !is CMvTrack_Live2DModel_Source) throw IllegalStateException("reinit type mismatch : $source")
        super.reinit(source, param)
        _resourceGuid = source._resourceGuid
        // Effects are looked up by id in this track's own effect manager, so the fields point at
        // the copied effects, not at the source's. A field is null when the copy has no such
        // effect or it has another type.
        keyParamEffect = source.keyParamEffect?.let { effectManager.getEffect(it.id) as? CMvEffect_Live2DParameter }
        partsVisibleEffect = source.partsVisibleEffect?.let { effectManager.getEffect(it.id) as? CMvEffect_Live2DPartsVisible }
        lipSyncEffect = source.lipSyncEffect?.let { effectManager.getEffect(it.id) as? CMvEffect_LipSync }
        eyeBlinkEffect = source.eyeBlinkEffect?.let { effectManager.getEffect(it.id) as? CMvEffect_EyeBlink }
        formEditEffect = source.formEditEffect?.let { effectManager.getEffect(it.id) as? CMvEffect_FormEdit }
        // The form animation is copied for this track rather than shared with the source.
        formAnimationSet = source.formAnimationSet.copyFor(this, param)
    }

    /**
     * The value of every parameter of the model at [frame] of the scene: the parameter curve
     * (under the frame step), then lip sync and eye blink applied on it.
     */
    fun calcParameterValues(frame: Int): Map<CParameterId, Double> {
        // Without a parameter effect there are no values.
        val effect = keyParamEffect ?: return emptyMap()
        // Seconds are for the calculation effects; the parameter curve itself is read by frame.
        val sec = frame / sceneSource.movieInfo.fps
        // Calculations apply in effect-list order, each one on the result of the one before.
        val calculations = effectManager.effectList.filterIsInstance<ICMvEffect_Calculation>()
        // `LinkedHashMap` keeps the attribute order of the effect.
        val result = LinkedHashMap<CParameterId, Double>()
        for (attr in effect.attrList) {
            if (attr !is CMvAttrF) continue
            // Non-float attributes and ids that do not parse as parameter ids are skipped, so the
            // map may hold fewer entries than `attrList`.
            val parameterId = CParameterIdParser.parse(attr.id) ?: continue
            // The base is 0.0 when the attribute has no value data.
            val base = attr.getValueData()?.getBaseValue() ?: 0.0
            var value = effect.calcDoubleValue(attr.id, attr.getDoubleValue(frame), base, frame, false, 0.0)
            for (calculation in calculations) {
                value = calculation.calcDoubleValue(attr.id, value, attr.paramRangeMin, attr.paramRangeMax, base, sec, false, 0.0)
            }
            // Repetition is applied last, after every calculation.
            result[parameterId] = if (attr.isRepeat) attr.getRepeatedValue(value) else value
        }
        return result
    }
}
