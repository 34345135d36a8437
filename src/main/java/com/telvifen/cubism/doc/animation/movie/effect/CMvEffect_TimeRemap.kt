package com.telvifen.cubism.doc.animation.movie.effect

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.model.id.CAttrId
import com.telvifen.cubism.doc.model.id.CEffectId
import com.telvifen.serialize.SerializableClass

/**
 * Time remapping of a scene track: which time (in seconds) of the scene it shows, keyed over the
 * frames of the scene holding the track.
 */
@SerializableClass
class CMvEffect_TimeRemap : ICMvEffect {

    /**
     * Throws when the effect has no time attribute, e.g. after the no-arg constructor without
     * reinit.
     */
    val attrTime: CMvAttrF
        get() = getAttr(ATTR_TIME) as CMvAttrF

    constructor()

    /**
     * Keys from [startFrame] (time 0) to [endFrame] ([durationSec]), so the scene first plays at
     * its own speed.
     */
    constructor(track: ICMvTrack_Source, startFrame: Int, endFrame: Int, durationSec: Double) :
        super(track, EFFECT_ID, "Time Remap", true) {
        // The time starts at 0 and may not go below it.
        val attr = CMvAttrF(track, ATTR_TIME, "Time Remap", 0.0, 0.0, Double.MAX_VALUE)
        addAttr(attr)
        // The start frame shows the scene's time 0.
        attr.setValueAuto(startFrame, 0.0)
        // With an end after the start the keys are made linear. For start 10, end 70 and 2.0 s,
        // frame 40 shows time 1.0. Otherwise the single key holds time 0.
        if (endFrame > startFrame) attr.setValueAuto(endFrame, durationSec)
        (attr.getValueData() as? CMutableSequence)?.let { CMutableSequence.makeLinear(it) }
    }

    override fun deepCopy(param: CopyParam): CMvEffect_TimeRemap {
        val copy = CMvEffect_TimeRemap()
        copy.reinit(this, param)
        return copy
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        if (source !is CMvEffect_TimeRemap) throw IllegalStateException("reinit type mismatch : $source")
        super.reinit(source, param)
    }

    companion object {
        private val EFFECT_ID = CEffectId("Effects:TimeRemap")

        val ATTR_TIME = CAttrId("timeRemap")
    }
}
