package com.telvifen.cubism.doc.animation.movie.effect

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.cubism.doc.model.id.CAttrId
import com.telvifen.cubism.doc.model.id.CEffectId
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.Guid
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.LambdaUndo

/**
 * The parameter controllers of a track: one attribute per marker of the track's parameter
 * controller groups, its guid the marker's, giving how strongly the marker drives its parameters
 * (0..1).
 */
@SerializableClass
class CMvEffect_ParamCtrlGroups : ICMvEffect {

    constructor()

    /**
     * The attributes are made for the markers the track has now.
     */
    constructor(trackSource: ICMvTrack_Source) : super(trackSource, EFFECT_ID, "Parameter Control", true) {
        updateEffectProperties()
    }

    /** Gives every marker an attribute, drops the attributes of markers that are gone, and names them. */
    fun updateEffectProperties() {
        // Order matters. Missing attributes are added first, then those of vanished markers are
        // dropped. Every remaining attribute is then given the default name, whatever name it had.
        recover_CMv_ParamCtrlGroups()
        removeStaleAttrs()
        for (attr in attrList) {
            attr.name = getDefaultAttrName()
        }
    }

    /** Puts the attributes back on this effect's track and adds those of markers that have none. */
    fun recover_CMv_ParamCtrlGroups() {
        for (attr in attrList) {
            // Keeps every attribute on this effect's current track, e.g. after the attributes were
            // copied in.
            attr.track = track
        }
        for (guid in markerGuids()) {
            // At most one new attribute per marker guid; an existing attribute keeps its keys.
            if (attrList.none { it.guid == guid }) {
                addAttr(createAttr(guid))
            }
        }
    }

    /** The attribute of the marker [guid], at full strength. */
    private fun createAttr(guid: Guid): CMvAttrF {
        val attr = CMvAttrF(
            track,
            CAttrId(ATTR_ID_PREFIX + guid.uuidString.replace('-', '_')),
            getDefaultAttrName(),
            1.0,
            0.0,
            1.0
        )
        attr.setGuid(guid)
        return attr
    }

    /** Gives [marker] its attribute, unless it has one; the undo takes the attribute away again. */
    fun addParamCtrlMarkerAttrs(marker: AParamCtrlMarkerSource): ACUndoable {
        // A marker that already has an attribute gets no second one.
        val existing = attrList.firstOrNull { it.guid == marker.guid }
        val attr = existing ?: createAttr(marker.guid).also { addAttr(it) }
        // The first action removes only an attribute made by this call. The second action puts
        // that same instance back unless it is already in the list, so repeating it never adds a
        // duplicate.
        return LambdaUndo("Add ParamCtrl Marker Attrs", attr, { if (existing == null) removeAttr(it) }, { added ->
            if (attrList.none { it === added }) addAttr(added)
        })
    }

    /** Takes the attributes of [marker] away; the undo gives them back. */
    fun removeParamCtrlMarkerAttrs(marker: AParamCtrlMarkerSource): ACUndoable {
        // Every attribute with the marker's guid is removed, including duplicates.
        val attrs = attrList.filter { it.guid == marker.guid }
        attrs.forEach { removeAttr(it) }
        // The same instances are kept so that their keys come back. A restored attribute goes to
        // the end of the list, and one already present is not added twice.
        return LambdaUndo("Remove ParamCtrl Marker Attrs", attrs, { removed ->
            removed.forEach { if (attrList.none { a -> a === it }) addAttr(it) }
        }, { removed ->
            removed.forEach { removeAttr(it) }
        })
    }

    private fun removeStaleAttrs() {
        val guids = markerGuids()
        // The loop runs over a filtered list, because removeAttr replaces attrList.
        for (attr in attrList.filter { it.guid !in guids }) {
            removeAttr(attr)
        }
    }

    /**
     * A track without parameter controller support or without a group set has no markers. In that
     * case removeStaleAttrs drops every attribute.
     */
    private fun markerGuids(): List<Guid> =
        (track as? IParamCtrlSupportedTrackSource)?.paramCtrlGrpSet?.paramCtrlMarkerList?.map { it.guid } ?: emptyList()

    override fun deepCopy(param: CopyParam): CMvEffect_ParamCtrlGroups {
        val copy = CMvEffect_ParamCtrlGroups()
        copy.reinit(this, param)
        return copy
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        if (source !is CMvEffect_ParamCtrlGroups) {
            throw IllegalStateException("reinit type mismatch : $source")
        }
        super.reinit(source, param)
    }

    companion object {
        private val EFFECT_ID = CEffectId("Effects:ParamCtrlGroups")

        private const val ATTR_ID_PREFIX = "ParamCtrl__"

        private const val DEFAULT_ATTR_NAME = "Weight"

        fun getEffectId(): CEffectId = EFFECT_ID

        fun getDefaultAttrName(): String = DEFAULT_ATTR_NAME

        /** Drops from the track's parameter controller effect the attributes of markers that are gone. */
        fun cleanUpEffects(track: IParamCtrlSupportedTrackSource) {
            // A track with no parameter controller effect is left as it is.
            track.paramCtrlGrpEffect?.removeStaleAttrs()
        }
    }
}
