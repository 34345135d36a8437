package com.telvifen.cubism.doc.animation.movie.effect

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.EffectParameterType
import com.telvifen.cubism.doc.model.id.CAttrId
import com.telvifen.cubism.doc.model.id.CEffectId
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CArrayList
import com.telvifen.util.MathUtil

/**
 * Lip sync of a model track: the mouth opening (0..1, keyed from a sound track or by hand) opens
 * the model's lip sync parameters by that part of their range, scaled by the effect level
 * (0..100).
 */
@SerializableClass
class CMvEffect_LipSync : ICMvEffect, ICMvEffect_Calculation {

    /** Attribute ids of the parameters the effect drives: the model's lip sync group. */
    private var parameterAttrIds: CArrayList<CAttrId> = CArrayList()

    /**
     * No-arg form for deepCopy; the attribute list and parameter ids come from reinit.
     */
    constructor()

    constructor(track: ICMvTrack_Source, model: CModelSource) : super(track, EFFECT_ID, "Lip Sync", true) {
        // The opening starts closed (0) and is kept within 0..1.
        addAttr(CMvAttrF(track, LIB_LIPSYNC, "Lip Sync", 0.0, 0.0, 1.0))
        addAttr(CMvAttrF(track, ATTR_EFFECT_LEVEL, "Effect Level", 100.0, 0.0, 100.0))

        // Only parameters in the model's lip sync group are driven; with an empty group the effect
        // changes nothing.
        val lipSyncGroup = model.modelInfo.effectParameterGroups.getParameterGroup(EffectParameterType.LIPSYNC)
        for (source in model.parameterSourceSet) {
            if (lipSyncGroup.contains(source.guid)) {
                // The ids carry the parameter effect's prefix so they name that effect's
                // attributes, which calcDoubleValue receives.
                parameterAttrIds.add(CAttrId(CMvEffect_Live2DParameter.ATTR_ID_PREFIX + source.id))
            }
        }
    }

    /**
     * The live list, not a copy: changes made through it change the effect.
     */
    fun getEffectParameterAttrIds(): CArrayList<CAttrId> = parameterAttrIds

    override fun calcDoubleValue(
        id: CAttrId,
        curValue: Double,
        min: Double,
        max: Double,
        baseValue: Double,
        time: Double,
        mulFlag: Boolean,
        mul: Double
    ): Double {
        // An inactive effect, or a parameter outside the lip sync group, passes the value through
        // as is.
        if (!isActive || !parameterAttrIds.contains(id)) {
            return curValue
        }
        // The level of 0..100 becomes a factor of 0..1; a level of 50 halves the opening.
        val level = (getAttr(ATTR_EFFECT_LEVEL) as CMvAttrF).getDoubleValueBySec(time) * 0.01
        val opening = (getAttr(LIB_LIPSYNC) as CMvAttrF).getDoubleValueBySec(time)
        // With the level at 100 an opening of 0.5 opens the parameter by half its range.
        val changed = curValue + opening * (max - min) * level
        // The result stays in the parameter's range; from 0.8 in 0..1, an opening of 0.5 at level
        // 100 gives 1.3, kept at 1.
        return MathUtil.clamp(changed, min, max)
    }

    override fun deepCopy(param: CopyParam): CMvEffect_LipSync {
        val copy = CMvEffect_LipSync()
        copy.reinit(this, param)
        return copy
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        if (source !is CMvEffect_LipSync) {
            throw IllegalStateException("reinit type mismatch : $source")
        }
        super.reinit(source, param)
        // The id list is copied so the two effects do not share one list.
        parameterAttrIds = source.parameterAttrIds.deepCopy(param)
    }

    companion object {
        private val EFFECT_ID = CEffectId("Effects:LipSync")

        /** The mouth opening attribute. */
        val LIB_LIPSYNC: CAttrId = CAttrId("lipSync")

        val ATTR_EFFECT_LEVEL: CAttrId = CAttrId("effectLevel")

        fun getLipSyncKey(): CAttrId = LIB_LIPSYNC
    }
}
