package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model.ParamEditState

/**
 * The parameter values the user holds in the viewer's attribute palette.
 */
class ViewerAttributeSection : ParamEditState() {

    /** The value the user holds [id] at, or null. */
    fun valueFor(id: CParameterId): Float? = getValue(id)

    /** The parameters the user holds at a value. */
    fun parameterIds(): List<CParameterId> = values.keys.toList()
}
