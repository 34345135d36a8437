package com.telvifen.cubism.doc.animation.movie.effect

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.id.CAttrId
import com.telvifen.cubism.doc.model.id.CEffectId
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.serialize.SerializableClass
import jp.lanlanex.model3Dp.parts.range.PartsRange

/**
 * The visibility of the parts of a model track: one attribute per part, 1 shown and 0 hidden,
 * with the id [idPrefix] + the part id.
 */
@SerializableClass
class CMvEffect_Live2DPartsVisible : ICMvEffect {

    /**
     * No-arg form for deepCopy; the attributes come from reinit.
     */
    constructor()

    /** An effect with an attribute for every part of [modelSource]; [range] covers all parts. */
    constructor(track: ICMvTrack_Source, modelSource: CModelSource, range: PartsRange, auto_created: Boolean = false) :
            super(track, EFFECT_ID, "Parts Visibility", auto_created) {
        // The attributes follow the order of the model's part sources.
        for (part in modelSource.partSourceSet.getSources()) {
            addAttr(part)
        }
    }

    /** Adds the attribute of [part], starting at the part's visibility. */
    fun addAttr(part: CPartSource) {
        // The value stays in 0..1 and starts at the part's current visibility. An empty local name
        // falls back to the part id.
        val attr = CMvAttrF(
            track,
            CAttrId(ATTR_ID_PREFIX + part.id.idString),
            part.getLocalName().ifEmpty { part.id.idString },
            if (part.isVisible()) 1.0 else 0.0,
            0.0,
            1.0
        )
        // The guid ties the attribute to its model part.
        attr.setGuid(part.guid)
        // These attributes are never frame-stepped: ICMvEffect.steppedFrame gives this effect's
        // frames back unchanged.
        addAttr(attr)
    }

    override fun deepCopy(param: CopyParam): CMvEffect_Live2DPartsVisible {
        val copy = CMvEffect_Live2DPartsVisible()
        copy.reinit(this, param)
        return copy
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        if (source !is CMvEffect_Live2DPartsVisible) {
            throw IllegalStateException("reinit type mismatch : $source")
        }
        // The effect has no fields of its own, so the base copy is all there is.
        super.reinit(source, param)
    }

    companion object {
        private val EFFECT_ID = CEffectId("Effects:Live2DPartsVisible")

        /** The word every part attribute id holds. */
        const val idKeyword = "PartsVisible"

        /**
         * For a part with the id PartArm the attribute id is PartsVisible__PartArm.
         */
        private const val ATTR_ID_PREFIX = idKeyword + "__"

        fun idPrefix(): String = ATTR_ID_PREFIX

        fun getIdPrefix(): String = ATTR_ID_PREFIX

        fun getAttrIdPrefix(): String = ATTR_ID_PREFIX
    }
}
