/*
 * Applies a motion's clip data to the timeline of the SDK-backed model, together with the
 * motion-sync setting source whose name matches the motion's name.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.motionSync

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.UiModel
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.motion.MotionEntry
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.OWData_ModelSDK
import java.io.File

/** 将 MotionSync 信息应用到 SDK 模型。 */
object MotionSyncApplier {
    /**
     * 将动作的 MotionSync 信息应用到 SDK 模型。
     * */
    fun applyMotionSync(uiModel: UiModel, motion: MotionEntry?, dir: File?, resetAnalysis: Boolean = false) {
        val clip = motion?.clipData
        // A null motion also makes clip null, so a missing motion, clip or directory all return
        // without touching the timeline.
        if (dir == null || clip == null) return
        // Models whose data is not OWData_ModelSDK are skipped silently.
        val sdk = uiModel.modelData as? OWData_ModelSDK ?: return
        val setting =
            uiModel.project?.owProject?.motionSync?.motionSyncSettingSet?.sources?.find { it.name == motion.info.name }
        uiModel.clipSession().timeline().applyMotion(
            settingSource = setting,
            motion = clip,
            dir = dir,
            sdk = sdk.sdkForJavaModel,
            resetAnalysis = resetAnalysis
        )
    }

    /** [applyMotionSync] に同じ */
    fun applyMotion(uiModel: UiModel, motion: MotionEntry?, dir: File?, resetAnalysis: Boolean = false) =
        applyMotionSync(uiModel, motion, dir, resetAnalysis)
}
