/*
 * Builds the transform effect of a track. The constructor that takes a track adds the position,
 * anchor, scale, rotation, opacity and frame step attributes, and the typed getters look them up
 * by id in the attribute list. The no-argument constructor leaves the list empty, and deepCopy
 * fills it through reinit, which copies the source's attributes. The frame step attribute is the
 * fallback step that the base effect's frame stepping uses for attributes whose parameter group
 * has no step of its own.
 */
package com.telvifen.cubism.doc.animation.movie.effect

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrI
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrPt
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.model.id.CAttrId
import com.telvifen.cubism.doc.model.id.CEffectId
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.SerializableClass

/**
 * The transform of a track on the canvas: position, anchor, scale (1 is the original size),
 * rotation in degrees and opacity (0..1), plus the frame step that applies to the whole track.
 */
@SerializableClass
class CMvEffect_VisualDefault : ICMvEffect {

    /**
     * Each getter looks its attribute up on every call and casts it without a null check, so it
     * throws when the attribute is missing, as on an effect built with the no-argument constructor
     * and not yet reinitialized.
     */
    val attrXY: CMvAttrPt
        get() = getAttr(ATTR_XY) as CMvAttrPt

    val attrAnchorXY: CMvAttrPt
        get() = getAttr(ATTR_ANCHOR_XY) as CMvAttrPt

    val attrScaleX: CMvAttrF
        get() = getAttr(ATTR_SCALE_X) as CMvAttrF

    val attrScaleY: CMvAttrF
        get() = getAttr(ATTR_SCALE_Y) as CMvAttrF

    val attrRotation: CMvAttrF
        get() = getAttr(ATTR_ROTATION) as CMvAttrF

    val attrOpacity: CMvAttrF
        get() = getAttr(ATTR_OPACITY) as CMvAttrF

    /** The frame step of the track, shown on model tracks only. */
    @get:JvmName("frameStepAttr")
    val attrFrameStep: CMvAttrI?
        get() = getAttr(ICMvEffectDef.frameStepAttrId) as? CMvAttrI

    constructor()

    constructor(track: ICMvTrack_Source, auto_created: Boolean = false) : super(track, EFFECT_ID, "Visual", auto_created) {
        addAttr(CMvAttrPt(track, ATTR_XY, "Position", GVector2(0f, 0f)))
        addAttr(CMvAttrPt(track, ATTR_ANCHOR_XY, "Anchor", GVector2(0f, 0f)))
        // The ±100 range lets the scale go negative as well as up to 100 times the original size.
        addAttr(CMvAttrF(track, ATTR_SCALE_X, "Scale X", 1.0, -SCALE_LIMIT, SCALE_LIMIT))
        addAttr(CMvAttrF(track, ATTR_SCALE_Y, "Scale Y", 1.0, -SCALE_LIMIT, SCALE_LIMIT))
        addAttr(CMvAttrF(track, ATTR_ROTATION, "Rotation", 0.0, -ROTATION_LIMIT, ROTATION_LIMIT))
        addAttr(CMvAttrF(track, ATTR_OPACITY, "Opacity", 1.0, 0.0, 1.0))
        // Starts at a step of 1, so every frame gets its own value: the base effect's start + (pos
        // - start) / 1 * 1 gives pos back.
        addAttr(CMvAttrI(track, ICMvEffectDef.frameStepAttrId, "Frame Step", 1))
    }

    fun getAttrFrameStep(): CMvAttrI? = attrFrameStep

    override fun deepCopy(param: CopyParam): CMvEffect_VisualDefault {
        val copy = CMvEffect_VisualDefault()
        copy.reinit(this, param)
        return copy
    }

    /**
     * The base reinit copies the id, flags and attributes, and this class has no state of its own
     * to add.
     */
    override fun reinit(source: ICopyable, param: CopyParam) {
        if (source !is CMvEffect_VisualDefault) {
            throw IllegalStateException("reinit type mismatch : $source")
        }
        super.reinit(source, param)
    }

    companion object {
        private val EFFECT_ID = CEffectId("Effects:VisualDefault")

        private const val SCALE_LIMIT = 100.0
        private const val ROTATION_LIMIT = 3600.0

        val ATTR_XY = CAttrId("position")
        val ATTR_ANCHOR_XY = CAttrId("anchor")
        val ATTR_SCALE_X = CAttrId("scaleX")
        val ATTR_SCALE_Y = CAttrId("scaleY")
        val ATTR_ROTATION = CAttrId("rotation")
        val ATTR_OPACITY = CAttrId("opacity")

        /** The id strings of the transform attributes every visual effect has. */
        fun defaultAttrIds(): List<String> =
            listOf(ATTR_XY, ATTR_ANCHOR_XY, ATTR_SCALE_X, ATTR_SCALE_Y, ATTR_ROTATION, ATTR_OPACITY).map { it.idString }
    }
}
