/*
 * Describes what a row source for the parameter-attribute view must supply: its group, parameter
 * set, values by id, edit state, name, visibility and fold flags, and a reset.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model

import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.model.param.group.CParameterGroup

abstract class ParamAttributeSource {
    /**
     * Returns null unless a subclass overrides it, so callers must handle a missing id list.
     */
    open fun getParameterIds(): List<CParameterId>? = null
    abstract fun getParameterGroup(): CParameterGroup
    abstract fun getValue(pid: CParameterId): Float?
    abstract fun getValueMap(): Map<CParameterId, List<Float>>
    abstract fun getState(): ParamEditState
    abstract fun getName(): String
    abstract fun isVisible(): Boolean
    abstract fun isFolded(): Boolean
    abstract fun reset()
    abstract fun getParameterSet(): CParameterSet
}
