package com.telvifen.cubism.doc.animation.movie.effect

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrI
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.model.id.CMvParameterGroupId
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.Guid

/**
 * A parameter group of the model as a folder of the parameter effect: its timeline state (shy,
 * frozen, unfolded) and its own frame step.
 */
@SerializableClass
class CMvParameter_Group : ICopyable {

    /**
     * Stays notInitialized until a constructor or reinit sets it.
     */
    var id: CMvParameterGroupId = CMvParameterGroupId.notInitialized

    /** The guid of the model's parameter group. */
    var guid: Guid? = null

    var isShyMode: Boolean = false
        /**
         * Renamed so that the setter does not clash on the JVM with setShyMode(); the same holds
         * for the freeze mode below.
         */
        @JvmName("assignShyMode") set

    var isFreezeMode: Boolean = false
        @JvmName("assignFreezeMode") set

    /** Whether the folder is unfolded; null until the user folds or unfolds it. */
    var isExpanded: Boolean? = null

    /** The frame step of the group's parameters, when the group has one. */
    @get:JvmName("frameStepAttr")
    var attrFrameStep: CMvAttrI? = null

    constructor()

    constructor(id: CMvParameterGroupId, guid: Guid?) {
        this.id = id
        this.guid = guid
    }

    fun setShyMode(shyMode: Boolean) {
        isShyMode = shyMode
    }

    fun setFreezeMode(freezeMode: Boolean) {
        isFreezeMode = freezeMode
    }

    /**
     * The property getter is renamed to frameStepAttr on the JVM to avoid a clash with this
     * function.
     */
    fun getAttrFrameStep(): CMvAttrI? = attrFrameStep

    /**
     * The group's frame step attribute, or a new one (a step of 1) on [track] when the group has
     * none; a new one is not set on the group (see UndoAddOrRemove_StepFrame).
     */
    fun getOrCreateFrameStepAttr(track: ICMvTrack_Source): CMvAttrI =
        attrFrameStep ?: CMvAttrI(track, ICMvEffectDef.frameStepAttrId, "Frame Step", 1).also { it.paramGroup = this }

    override fun deepCopy(param: CopyParam): CMvParameter_Group {
        val copy = CMvParameter_Group()
        copy.reinit(this, param)
        return copy
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        if (source !is CMvParameter_Group) {
            throw IllegalStateException("reinit type mismatch : $source")
        }
        id = source.id
        guid = source.guid
        isShyMode = source.isShyMode
        isFreezeMode = source.isFreezeMode
        isExpanded = source.isExpanded
        // The frame step is copied, and the copy points back at this group rather than at the
        // source's group.
        attrFrameStep = source.attrFrameStep?.deepCopy(param)?.also { it.paramGroup = this }
    }
}
