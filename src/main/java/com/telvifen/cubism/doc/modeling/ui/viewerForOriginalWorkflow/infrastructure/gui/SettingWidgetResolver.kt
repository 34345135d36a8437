package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure.gui

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.UiModel
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.expression.OWExpressionMotionEditableEntry
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.motion.MotionEntry
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.physics.OWPhysicsEntry
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.userData.OWUserDataEntry
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.hitArea.HitAreaData
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.AOWData_Texture
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.userData.OWWidget_UserData
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.OWWidgetPhysics
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.SettingWidget
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.expr.OWWidgetExpression
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.hitArea.OWSetting_forHitArea
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.motion.OWMotionGroupSettingWidget
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.motion.OWSetting_forMotion
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.texture.OWTextureSettingWidget
import com.telvifen.inspector.inspectorTree.ICTreeAccessible

/**
 * ツリーで選んだものの設定画面を作る。
 */
object SettingWidgetResolver {
    /** [target] の設定画面。設定の無いものは null */
    fun resolve(target: ICTreeAccessible, uiModel: UiModel): SettingWidget? = when (target) {
        is HitAreaData -> SettingWidget(OWSetting_forHitArea(uiModel, target))
        is OWExpressionMotionEditableEntry -> SettingWidget(OWWidgetExpression(target, uiModel))
        is MotionEntry -> SettingWidget(OWSetting_forMotion(uiModel, target))
        is OWMotionGroupFolderTree -> SettingWidget(OWMotionGroupSettingWidget(target.group, target.editor))
        is OWPhysicsEntry -> SettingWidget(OWWidgetPhysics(target))
        is OWUserDataEntry -> SettingWidget(OWWidget_UserData(target))
        is AOWData_Texture -> SettingWidget(OWTextureSettingWidget(uiModel, target))
        else -> null
    }
}
