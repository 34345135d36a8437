/*
 * Builds a checkable group row for the random pose dialog that mirrors a parameter group and is
 * bound to one setting. Its fold state is read from the setting's stored expand flag and written
 * back whenever the row is toggled.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.doc.model.randomPose.CRandomPoseSetting
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.ParameterGroupCheckNode
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.ParameterTreeView
import com.telvifen.ui.control.ControlHost

/**
 * ランダムポーズ設定のグループ選択ダイアログ用チェック行
 */
class RandomPoseGroupRow(
    val setting: CRandomPoseSetting,
    tree: ParameterTreeView,
    group: CParameterGroup,
    host: ControlHost,
) : ParameterGroupCheckNode(tree, group, host) {
    init {
        headerBox.prefHeight = RandomPoseSettingDialog.rowHeight

        // Recurses through the group, so the whole subtree is built when the row is constructed;
        // children that are neither groups nor parameters are skipped.
        group.children.forEach { child ->
            when (child) {
                is CParameterGroup -> children += RandomPoseGroupRow(setting, this, child, host)
                is CParameterSource -> children += RandomPoseParamRow(setting, this, child, host)
            }
        }

        // 開閉状態を反映
        foldingPane.setExpand(setting.groups[group.id]?.isExpand != false).also {
            // A group missing from setting.groups opens expanded, since only a stored false
            // collapses it; the previous handler is kept so it still runs before the flag is
            // written and addChild(this) is reported.
            val onExpandChenged = foldingPane.onExpandChenged
            foldingPane.onExpandChenged = { expand ->
                onExpandChenged?.invoke(expand)
                setting.groups[group.id]?.isExpand = expand
                addChild(this)
            }
        }
    }
}
