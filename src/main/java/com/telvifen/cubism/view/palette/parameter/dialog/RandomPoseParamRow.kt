/*
 * Keeps a parameter row's checkbox in step with the setting's per-parameter enable flag: refresh
 * copies the flag into the checkbox, and setChecked copies it back.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.randomPose.CRandomPoseSetting
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.ParameterTreeView
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsParameterRow
import com.telvifen.ui.control.ControlHost

/**
 * ランダムポーズ設定のパラメータ選択ダイアログ用チェック行
 */
class RandomPoseParamRow(private val setting: CRandomPoseSetting, tree: ParameterTreeView, source: CParameterSource, host: ControlHost)
    : PhysicsParameterRow(tree, source, host) {
    init {
        row.prefHeight = RandomPoseSettingDialog.rowHeight
    }

    override fun refresh() {
        super.refresh()

        // 設定値を反映
        with(checkBox) {
            setting.parameters[source.id]?.also {
                // Assigned only when it differs, so an unchanged flag causes no selection update.
                if (isSelected != it.isEnable) {
                    isSelected = it.isEnable
                }
            }
        }
    }

    override fun setChecked(checked: Boolean) {
        super.setChecked(checked)
        // A parameter without an entry in setting.parameters stays checked in the view but is
        // stored nowhere.
        setting.parameters[source.id]?.also {
            it.isEnable = checked
        }
    }
}
