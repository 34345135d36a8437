/*
 * Adapts a parameter-control marker source to ParameterBookmarkAdapter, using the marker's guid as
 * the key and the given track as the holder. The parameter list comes from the marker's control
 * ids, resolved through the holder's model parameter set. When the marker's label is blank, the
 * name falls back to the drawable that owns its first control point.
 */
package com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters

import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.model.id.CParameterId

class ParamCtrlMarkerAdapter(
    private val handleSource: AParamCtrlMarkerSource,
    private val track: IParamCtrlSupportedTrackSource
) : ParameterBookmarkAdapter(handleSource.guid, track) {
    /** @inheritDoc */
    override fun collectParamIds(): List<CParameterId>{
        // Control ids that have no entry in the model's parameter source set are dropped.
        return handleSource.controlParamIds.mapNotNull {
            holder.modelSource.getParameterSourceSet().get(it)?.id
        }
    }

    /** @inheritDoc */
    override fun acceptsParam(id: CParameterId) = true

    /** @inheritDoc */
    override val name: String
        get() {
        val label = handleSource.name.trim()
        if(label.isBlank()){
            // A marker with a blank label and no control points gets an empty name.
            val pointGuid = handleSource.allParamCtrlPointGuids.firstOrNull() ?: return ""
            val point = track.paramCtrlGrpSet.getParamCtrlPoint(pointGuid)!!
            return holder.modelSource.getDrawableSource(point.ownerObjectId!! as CDrawableId)?.getNameOrIdString() ?: ""
        }else {
            return label
        }
    }
}
