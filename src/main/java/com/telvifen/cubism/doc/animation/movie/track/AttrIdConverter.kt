package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DParameter
import com.telvifen.cubism.doc.model.id.CAttrId
import com.telvifen.cubism.doc.model.id.CParameterId

/**
 * Converts between parameter ids and the ids of their attributes on a model track.
 */
object AttrIdConverter {
    /** The parameter of [attrId]; an id without the parameter prefix is taken as the parameter id itself. */
    fun toParameterId(attrId: CAttrId): CParameterId =
        CParameterIdParser.parse(attrId) ?: CParameterId(attrId.idString)

    /** The id of the attribute of [parameterId]. */
    fun toAttrId(parameterId: CParameterId): CAttrId = CAttrId(CMvEffect_Live2DParameter.ATTR_ID_PREFIX + parameterId.idString)
}

/** The parameter of the attribute id [attrId] ([AttrIdConverter.toParameterId]). */
fun toParameterId(attrId: CAttrId): CParameterId = AttrIdConverter.toParameterId(attrId)

/** The parameter of this attribute id ([AttrIdConverter.toParameterId]). */
@JvmName("attrIdToParameterId")
fun CAttrId.toParameterId(): CParameterId = AttrIdConverter.toParameterId(this)
