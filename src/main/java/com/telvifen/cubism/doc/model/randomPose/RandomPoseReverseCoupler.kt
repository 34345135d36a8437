/*
 * Keeps the current random-pose setting's two maps in step with the model's parameters and
 * parameter groups, so the settings screen finds an entry for each of them.
 */
package com.telvifen.cubism.doc.model.randomPose

import com.telvifen.cubism.doc.model.CModelSource

/**
 * モデルのパラメータ・グループと、ランダムポーズの設定の項目とを対応させる（設定画面が項目を
 * 引けるようにする）。
 */
object RandomPoseReverseCoupler {
    /**
     * いまの設定に、モデルのすべてのパラメータとグループの項目を揃える（無い項目は既定値で加え、
     * モデルに無い項目は除く）。
     */
    fun updateCurrentParamCoupleds(modelSource: CModelSource) {
        val holder = modelSource.randomPoseSetting
        // verify runs first, so a missing setting is created with defaults rather than skipped.
        holder.verify()
        val setting = holder.current ?: return

        val parameterIds = modelSource.parameterSourceSet.map { it.id }.toSet()
        // getOrPut adds a default entry (enabled) only for ids that are new, so existing flags
        // survive. retainAll then drops ids the model no longer has, and groups follow the same
        // steps.
        parameterIds.forEach { setting.parameters.getOrPut(it) { CRandomPoseSetting.ParameterEntry() } }
        setting.parameters.keys.retainAll(parameterIds)

        val groupIds = modelSource.parameterGroupSet.map { it.id }.toSet()
        groupIds.forEach { setting.groups.getOrPut(it) { CRandomPoseSetting.GroupEntry() } }
        setting.groups.keys.retainAll(groupIds)
    }
}
