package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DParameter
import com.telvifen.cubism.doc.model.id.CAttrId
import com.telvifen.cubism.doc.model.id.CParameterId

/**
 * Reads the parameter id out of the id of a parameter attribute
 * ([CMvEffect_Live2DParameter.ATTR_ID_PREFIX] + parameter id).
 */
object CParameterIdParser {
    /** The parameter of [attrId], or null when it is not the id of a parameter attribute. */
    fun parse(attrId: CAttrId): CParameterId? {
        val text = attrId.idString
        // Ids without the prefix belong to other attributes, not to parameters.
        if (!text.startsWith(CMvEffect_Live2DParameter.ATTR_ID_PREFIX)) return null
        val id = text.substring(CMvEffect_Live2DParameter.ATTR_ID_PREFIX.length)
        // A prefix with nothing after it names no parameter, so null is returned rather than an
        // empty id.
        return if (id.isEmpty()) null else CParameterId(id)
    }
}
