package com.telvifen.cubism.doc.animation.movie.effect

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrI
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.model.id.CAttrId
import com.telvifen.cubism.doc.model.id.CEffectId
import com.telvifen.serialize.SerializableClass

/**
 * An effect of a track: a named group of animated attributes that together drive one aspect of
 * the track (its parameters, part visibility, transform, lip sync...). The attributes are kept in
 * the order they are shown in the timeline.
 */
@SerializableClass
abstract class ICMvEffect : ICopyable {

    var id: CEffectId = CEffectId()

    open var name: String = ""

    /** Whether the effect was made with its track rather than added by the user. */
    var isAutoCreated: Boolean = false

    /** An inactive effect leaves the values it would change as they are. */
    var isActive: Boolean = true

    /** Whether the effect's row is unfolded in the timeline. */
    var isExpanded: Boolean = true

    /**
     * Renamed on the JVM so that it does not clash with getAttrList().
     */
    @get:JvmName("attrArray")
    var attrList: Array<ICMvAttr> = emptyArray()

    /** The track; setting it moves the attributes to it too. */
    var track: ICMvTrack_Source? = null
        set(value) {
            // The field is set before the attributes are moved. Null takes every attribute off its
            // track.
            field = value
            for (attr in attrList) {
                attr.track = value
            }
        }

    constructor()

    constructor(track: ICMvTrack_Source?, id: CEffectId, name: String, auto_created: Boolean) {
        // The track is set while attrList is still empty, so no attribute is moved here.
        this.track = track
        this.id = id
        this.name = name
        this.isAutoCreated = auto_created
    }

    fun getAttrList(): Array<ICMvAttr> = attrList

    /** Adds [attr] at the end and puts it on this effect's track. */
    open fun addAttr(attr: ICMvAttr) {
        attr.track = track
        // += builds a new array, so arrays handed out earlier are not changed.
        attrList += attr
    }

    open fun removeAttr(attr: ICMvAttr) {
        // Removes by identity, including every repeat of the same instance; an absent attribute
        // leaves the list as it was.
        attrList = attrList.filter { it !== attr }.toTypedArray()
    }

    /**
     * The first attribute with the id, or null when there is none.
     */
    fun getAttr(id: CAttrId): ICMvAttr? = attrList.firstOrNull { it.id == id }

    /**
     * The value the attribute [id] has at frame [pos] as the player sees it: on a frame-stepped
     * track or parameter group the value is only updated at each step, so between steps it keeps
     * the value of the step's first frame. With [mulFlag] the result is blended from [baseValue]
     * by [mul] (1 gives the value, 0 the base value). An attribute not in this effect gives
     * [curValue] back.
     */
    open fun calcDoubleValue(
        id: CAttrId,
        curValue: Double,
        baseValue: Double,
        pos: Int,
        mulFlag: Boolean,
        mul: Double
    ): Double {
        // An attribute that is missing or not a number attribute leaves curValue unchanged.
        val attr = getAttr(id) as? CMvAttrF ?: return curValue
        val stepped = steppedFrame(attr, pos)
        // On a step frame, curValue is already this frame's value; otherwise the value of the
        // stepped frame is read.
        val value = if (stepped == pos) curValue else attr.getDoubleValue(stepped)
        // With mulFlag, base 0, value 10 and mul 0.3 give 3.
        return if (mulFlag) baseValue + (value - baseValue) * mul else value
    }

    /**
     * The frame whose value [attr] shows at [pos] under its frame step: the frame step attribute
     * of its parameter group, or else that of the track's visual effect. A step of N updates the
     * value every N frames from the key the step was set at; a step of 0 holds that key's frame.
     */
    private fun steppedFrame(attr: ICMvAttr, pos: Int): Int {
        // Frame step attributes, exempt attributes and part visibility always use the frame
        // itself.
        if (attr.id == ICMvEffectDef.frameStepAttrId || attr.id == ICMvEffectDef.frameStepExemptAttrId ||
            this is CMvEffect_Live2DPartsVisible
        ) {
            return pos
        }
        // The group's frame step wins over the track's. With neither, the frame is not stepped.
        val stepAttr: CMvAttrI = attr.paramGroup?.getAttrFrameStep()
            ?: track?.getVisualEffect()?.getAttrFrameStep()
            ?: return pos
        val keys = stepAttr.getKeyFrames()
        // Frames before the first frame step key are not stepped.
        val start = keys.lastOrNull { it <= pos } ?: return pos
        // The step is the one keyed at the start frame.
        val step = stepAttr.getValueData().getIntValue(start)
        return when {
            // A negative step turns stepping off. Otherwise integer division snaps down: start 10,
            // step 3 and frame 17 give 16.
            step < 0 -> pos
            step == 0 -> start
            else -> start + (pos - start) / step * step
        }
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        if (source !is ICMvEffect) {
            throw IllegalStateException("reinit type mismatch : $source")
        }
        id = source.id
        name = source.name
        isAutoCreated = source.isAutoCreated
        isActive = source.isActive
        isExpanded = source.isExpanded
        // The attributes are copied before the track is set, so the setter moves the copies onto
        // the source's track. The track itself is shared, not copied.
        attrList = source.attrList.map { it.deepCopy(param) as ICMvAttr }.toTypedArray()
        track = source.track
    }

    companion object {
        private const val FADE_IN_KEY = "fadeInTime"
        private const val FADE_OUT_KEY = "fadeOutTime"
        private const val OFFSET_KEY = "offset"
        private const val NUMBER_KEY = "number"

        /** Option key of an attribute's fade-in time, in milliseconds (-1: none). */
        fun fadeInParamKey(): String = FADE_IN_KEY

        /** Option key of an attribute's fade-out time, in milliseconds (-1: none). */
        fun fadeOutParamKey(): String = FADE_OUT_KEY

        fun getFadeInOptionKey(): String = FADE_IN_KEY

        fun getFadeOutOptionKey(): String = FADE_OUT_KEY

        /** Option key of an attribute's offset. */
        fun offsetParamKey(): String = OFFSET_KEY

        /** Option key of an attribute's number. */
        fun numberParamKey(): String = NUMBER_KEY
    }
}
