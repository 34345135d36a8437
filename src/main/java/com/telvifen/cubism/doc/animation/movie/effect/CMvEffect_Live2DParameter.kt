package com.telvifen.cubism.doc.animation.movie.effect

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.id.CAttrId
import com.telvifen.cubism.doc.model.id.CEffectId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CArrayList
import jp.lanlanex.model3Dp.parts.range.PartsRange

/**
 * The parameters of a model track: one number attribute per model parameter, with the id
 * [ATTR_ID_PREFIX] + the parameter id, and the model's parameter groups as timeline folders.
 */
@SerializableClass
class CMvEffect_Live2DParameter : ICMvEffect {

    /**
     * Renamed on the JVM so that the property getter does not clash with getParameterGroupList().
     */
    @get:JvmName("parameterGroups")
    val parameterGroupList: CArrayList<CMvParameter_Group> = CArrayList()

    /**
     * No-arg form for deepCopy; attributes and groups come from reinit.
     */
    constructor()

    /** An effect with an attribute for every parameter of [modelSource]; [range] covers all parts. */
    constructor(track: ICMvTrack_Source, modelSource: CModelSource, range: PartsRange, auto_created: Boolean = false) :
            super(track, EFFECT_ID, "Parameters", auto_created) {
        // The attributes follow the order of the model's parameter sources, which is their
        // timeline order.
        for (parameter in modelSource.parameterSourceSet.getSources()) {
            addAttr(parameter)
        }
    }

    fun getParameterGroupList(): CArrayList<CMvParameter_Group> = parameterGroupList

    /**
     * Adds the attribute of [parameter]: its range and default, and for a repeating parameter an
     * open range with the parameter's range as the repeat range.
     */
    fun addAttr(parameter: CParameterSource) {
        // An empty parameter name falls back to the parameter id.
        val attr = CMvAttrF(
            track,
            CAttrId(ATTR_ID_PREFIX + parameter.id.idString),
            parameter.name.ifEmpty { parameter.id.idString },
            parameter.getDefaultValue().toDouble(),
            parameter.getRangeMin().toDouble(),
            parameter.getRangeMax().toDouble()
        )
        // The guid ties the attribute to its model parameter.
        attr.setGuid(parameter.guid)
        if (parameter.isRepeat) {
            attr.setRepeat(true)
            // A repeating parameter's value may run past its range, e.g. keyed to 75 for a range
            // of -30..30. The parameter's own range becomes the repeat range.
            attr.setRangeMax(Double.MAX_VALUE)
            attr.setRangeMin(-Double.MAX_VALUE)
            attr.setRepeatMax(parameter.getRangeMax())
            attr.setRepeatMin(parameter.getRangeMin())
        }
        // This calls the base addAttr(ICMvAttr), not this overload, since attr is not a
        // CParameterSource.
        addAttr(attr)
    }

    override fun deepCopy(param: CopyParam): CMvEffect_Live2DParameter {
        val copy = CMvEffect_Live2DParameter()
        copy.reinit(this, param)
        return copy
    }

    /** The copied attributes are put in the copied groups of the same ids. */
    override fun reinit(source: ICopyable, param: CopyParam) {
        if (source !is CMvEffect_Live2DParameter) {
            throw IllegalStateException("reinit type mismatch : $source")
        }
        super.reinit(source, param)
        // Groups this effect held before are dropped, not kept next to the copies.
        parameterGroupList.clear()
        for (group in source.parameterGroupList) {
            parameterGroupList.add(group.deepCopy(param))
        }
        // The attributes were copied by the base. Each is pointed at this effect's group of the
        // same id. An attribute with no group, or whose group id has no copy here, is left with
        // none.
        for (attr in attrList) {
            val groupId = attr.paramGroup?.id
            attr.paramGroup = parameterGroupList.firstOrNull { it.id == groupId }
        }
    }

    companion object {
        private val EFFECT_ID = CEffectId("Effects:Live2DParameter")

        /** What the attribute ids start with, before the parameter id. */
        const val ATTR_ID_PREFIX = "Param__"

        /**
         * The same prefix under the other names callers use.
         */
        @JvmField
        val idPrefix: String = ATTR_ID_PREFIX

        fun getIdPrefix(): String = ATTR_ID_PREFIX

        fun getAttrIdPrefix(): String = ATTR_ID_PREFIX
    }
}
