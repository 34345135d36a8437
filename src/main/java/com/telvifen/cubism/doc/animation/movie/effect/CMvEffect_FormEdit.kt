package com.telvifen.cubism.doc.animation.movie.effect

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.model.id.CEffectId
import com.telvifen.serialize.SerializableClass

/**
 * Form editing on a model track: the attributes of the model objects whose forms are animated,
 * and how the edits are shown and kept.
 */
@SerializableClass
class CMvEffect_FormEdit : ICMvEffect {

    /** Whether form edits go to this track only (true) or to the model itself. */
    @get:JvmName("localFormAnimation")
    var isLocalFormAnimation: Boolean = false

    /** Whether the edited forms are applied when the track is drawn. */
    var isApplyEditResult: Boolean = true

    /** Whether the timeline lists every edited object, not only those under the root part. */
    var isFlattenView: Boolean = false

    /**
     * No-arg form for deepCopy, which fills the new effect through reinit.
     */
    constructor()

    constructor(track: ICMvTrack_Source) : super(track, EFFECT_ID, "Form Edit", true)

    /**
     * The property getter is renamed to localFormAnimation on the JVM so that it does not clash
     * with this function's JVM name.
     */
    fun isLocalFormAnimation(): Boolean = isLocalFormAnimation

    override fun deepCopy(param: CopyParam): CMvEffect_FormEdit {
        val copy = CMvEffect_FormEdit()
        copy.reinit(this, param)
        return copy
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        // Only another form edit effect can be copied, since its three flags are read below.
        if (source !is CMvEffect_FormEdit) {
            throw IllegalStateException("reinit type mismatch : $source")
        }
        // The base copies the shared state (attributes, track) before the flags of this effect are
        // taken over.
        super.reinit(source, param)
        isLocalFormAnimation = source.isLocalFormAnimation
        isApplyEditResult = source.isApplyEditResult
        isFlattenView = source.isFlattenView
    }

    companion object {
        private val EFFECT_ID = CEffectId("Effects:FormEdit")

        fun getEffectId(): CEffectId = EFFECT_ID
    }
}
