package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.type.CParameterGuid
import com.telvifen.ui.control.ControlHost

/**
 * The folding check row of a parameter group in the parameter picker of the physics settings
 * ([PhysicsSettingsWindow]), with the rows of its groups and parameters below it.
 *
 * @param checkedGuids the parameters whose rows start checked
 */
class FolderItem(parent: ParameterTreeView, group: CParameterGroup, host: ControlHost, checkedGuids: Collection<CParameterGuid>) :
    ParameterGroupCheckNode(parent, group, host) {
    /**
     * Only groups and parameters get rows; any other kind of child is skipped. Nested groups get
     * the same checked set.
     */
    init {
        for (child in group.children) {
            when (child) {
                is CParameterGroup -> children += FolderItem(this, child, host, checkedGuids)
                is CParameterSource -> children += ParameterItem(this, child, host, child.guid in checkedGuids)
            }
        }
        // This runs after all child rows exist, so the group row's first look follows the checks
        // its children start with.
        updateView()
    }
}
