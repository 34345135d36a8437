/*
 * Drives a model's eye-blink parameters from two float attributes: eye open (0 to 1, default 1)
 * and effect level (0 to 100, default 100). Unless from21 is set, construction adds both
 * attributes and records one attribute ID for each model parameter in the EYE_BLINK effect
 * parameter group. calcDoubleValue is then asked for each parameter's value. It returns the
 * current value unchanged for unregistered IDs or an inactive effect. Otherwise it moves the value
 * toward closed by (1 − open) of the range, blends by the effect level and clamps. deepCopy builds
 * an empty instance and lets reinit copy the state.
 */
package com.telvifen.cubism.doc.animation.movie.effect

import app.text.Messages
import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.EffectParameterType
import com.telvifen.cubism.doc.model.id.CAttrId
import com.telvifen.cubism.doc.model.id.CEffectId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.util.MathUtil

@SerializableClass
class CMvEffect_EyeBlink : ICMvEffect, ICMvEffect_Calculation {

    /**
     * エフェクトを適用しているパラメータのID。
     */
    @Serialize
    var effectParameterAttrIds: CArrayList<CAttrId> = CArrayList<CAttrId>()

    /**
     * When true, closing moves the value toward max instead of min.
     */
    @Serialize // boolean（真偽値）
    private var invert: Boolean = false

    /**
     * True offsets the current value; false maps the eye amount onto min to max, ignoring the
     * current value.
     */
    @Serialize // boolean（真偽値）
    private var relative: Boolean = true

    /**
     * Not serialized; every instance takes the translated name when it is constructed.
     */
    @DontSerialize
    override var name: String = Messages.translate("CUBI-0163")

    constructor()

    constructor(track: ICMvTrack_Source, model: CModelSource, from21: Boolean = false) : super(
        track, EFFECT_ID, Messages.translate("CUBI-0163"), true) {
        // With from21 set, neither attribute is added and no parameter IDs are collected.
        if (!from21) {
            val eyeOpenAttr = CMvAttrF(
                track,
                ATTR_EYE_OPEN,
                Messages.translate("CUBI-0163"),
                1.0,
                0.0,
                1.0
            )
            val effectLevelAttr = CMvAttrF(
                track,
                ATTR_EFFECT_LEVEL,
                Messages.translate("CUBI-1342"),
                100.0,
                0.0,
                100.0
            )
            addAttr(eyeOpenAttr)
            addAttr(effectLevelAttr)

            val eyeBlinkParameterGroup = model.modelInfo.effectParameterGroups.getParameterGroup(EffectParameterType.EYE_BLINK)

            val eyeBlinkParameterSet = ArrayList<CParameterSource>()
            for (source in model.parameterSourceSet) {
                if (eyeBlinkParameterGroup.contains(source.guid)) {
                    eyeBlinkParameterSet.add(source)
                }
            }

            for (source in eyeBlinkParameterSet) {
                // The IDs use the CMvEffect_Live2DParameter prefix; calcDoubleValue matches
                // incoming IDs against this list.
                effectParameterAttrIds.add(
                    CAttrId(CMvEffect_Live2DParameter.ATTR_ID_PREFIX + source.id)
                )
            }
        }
    }

    private fun getAttrF(attrId: CAttrId): CMvAttrF {
        // Throws NullPointerException if the attribute is absent and ClassCastException if it is
        // not a CMvAttrF.
        return getAttr(attrId)!! as CMvAttrF
    }

    override fun deepCopy(copyParam: CopyParam): CMvEffect_EyeBlink {
        val dst =
            CMvEffect_EyeBlink()

        dst.reinit(this, copyParam)

        return dst
    }

    override fun reinit(
        copyable: ICopyable,
        copyParam: CopyParam
    ) {
        // The type check runs before super.reinit, so nothing is copied on a mismatch.
        if (copyable !is CMvEffect_EyeBlink) {
            throw java.lang.IllegalStateException(
                "reinit type mismatch : " + copyable
            )
        }

        super.reinit(copyable, copyParam)

        invert = copyable.invert
        relative = copyable.relative
        effectParameterAttrIds = copyable.effectParameterAttrIds.deepCopy(copyParam)
    }

    /**
     * 指定時刻の目の開き具合を得る。<br></br>
     *
     * Open のAttrの値を返す。
     *
     * @param timeSec
     * 時刻（秒）
     * @return 目の開き具合(0～1)
     */
    fun getDoubleValue_forOWViewer(timeSec: Double): Double {
        val eyeOpenAttr = getAttrF(ATTR_EYE_OPEN)
        return eyeOpenAttr.getDoubleValueBySec(timeSec)
    }



    fun calcDoubleValue(
        id: CAttrId,
        curValue: Double,
        min: Double,
        max: Double,
        baseValue: Double,
        pos: Int,
        mulFlag: Boolean,
        mul: Double
    ): Double {

        // Converts a frame to seconds, e.g. frame 45 at 30 fps gives 1.5 s; throws if the effect
        // has no track.
        val fps: Double = track!!.sceneSource.movieInfo.fps
        val sec: Double = (pos / fps)
        return calcDoubleValue(
            id, curValue, min, max, baseValue, sec, mulFlag, mul
        )
    }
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
        val dst: Double = curValue

        if (!effectParameterAttrIds.contains(id)) {
            return dst
        }

        if (!isActive) {
            return dst
        }

        // A level of 50 becomes a ratio of 0.5.
        val effectLevelRatio: Double =
            getAttrF(ATTR_EFFECT_LEVEL).getDoubleValueBySec(time) * 0.01
        // 0 means fully open and 1 fully closed.
        val eyeClosed: Double = 1 - getAttrF(ATTR_EYE_OPEN).getDoubleValueBySec(time)

        var changedValue: Double
        // Example: min 0, max 1, current 0.8, open 0.25 gives eyeClosed 0.75 and, not inverted,
        // 0.8 − 0.75 = 0.05, kept as is at level 100.
        if (relative) {
            if (invert) {
                changedValue = curValue + eyeClosed * (max - min)
            } else {
                changedValue = curValue - eyeClosed * (max - min)
            }
            changedValue = curValue + (changedValue - curValue) * effectLevelRatio
        } else {
            // Example: min −1, max 1, eyeClosed 0.5, not inverted gives 1 − 0.5·2 = 0; at level 50
            // with current 1 the blend gives 0.5.
            if (invert) {
                changedValue = min + eyeClosed * (max - min)
            } else {
                changedValue = max - eyeClosed * (max - min)
            }
            changedValue = curValue + (changedValue - curValue) * effectLevelRatio
        }
        // valueをmin～maxの範囲で
        changedValue = MathUtil.clamp(changedValue, min, max)
        return changedValue
    }

    companion object {

        private val EFFECT_ID =
            CEffectId("Effects:EyeBlink")

        val ATTR_EFFECT_LEVEL: CAttrId = CAttrId("effectLevel")

        val ATTR_EYE_OPEN: CAttrId = CAttrId("eyeOpen")
    }
}
