package com.telvifen.cubism.view.palette.parameter.dialog

import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.doc.model.randomPose.CRandomPoseSetting
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.ParameterGroupNode
import com.telvifen.ui.container.CContainer

/**
 * Top-level node, with no check row of its own; its children are built the same way as
 * RandomPoseGroupRow's.
 */
class RandomPoseRootGroup(private val setting: CRandomPoseSetting, container: CContainer, group: CParameterGroup) : ParameterGroupNode(group) {
    init {
        group.children.forEach { child ->
            when (child) {
                is CParameterGroup -> children += RandomPoseGroupRow(setting, this, child, control)
                is CParameterSource -> children += RandomPoseParamRow(setting, this, child, control)
            }
        }

        // The tree's box is added to the given container, so building this node also places it on
        // screen.
        with(container) {
            +box
        }
    }
}
