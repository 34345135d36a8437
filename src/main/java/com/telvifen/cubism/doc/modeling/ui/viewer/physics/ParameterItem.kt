package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.ui.control.ControlHost

/**
 * The check row of a parameter in the parameter picker of the physics settings
 * ([PhysicsSettingsWindow]), checked when the parameter is already picked.
 */
class ParameterItem(parent: ParameterTreeView, source: CParameterSource, host: ControlHost, checked: Boolean) :
    PhysicsParameterRow(parent, source, host) {
    /**
     * This applies the starting check once the row exists. [checked] is true when the picker
     * already holds the parameter.
     */
    init {
        setChecked(checked)
    }
}
