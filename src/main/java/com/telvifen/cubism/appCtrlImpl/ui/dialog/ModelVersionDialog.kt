package com.telvifen.cubism.appCtrlImpl.ui.dialog

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.alias.CAliasSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.util.UUOption

/**
 * モデルのターゲットバージョンの確認: after the target version of a model has been chosen, tells
 * the user which features the model uses that the version does not support (they are not exported
 * for it). Nothing is shown when the model fits the version.
 */
object ModelVersionDialog {
    fun show(appCtrl: CEAppCtrl, source: CModelSource, version: CETargetVersion.Version) {
        // No version is chosen, so there is nothing to check.
        if (version == CETargetVersion.Version.UNSELECTED) return
        // Each feature: whether the version supports it, whether the model uses it, its name.
        val features = listOf(
            Triple(ACDrawableSource.isInvertMaskSupported(version), { source.containInvertClippingObject() }, "CUB3-2441"),
            Triple(CArtPath.isArtPathSupported(version), { source.containArtPath() }, "CUB3-2248"),
            Triple(ACParameterControllableSource.isMorphTargetSupported(version), { source.containMorphTarget() }, "CUB3-3124"),
            Triple(ACParameterControllableSource.isMultiplyColorSupported(version), { source.containMultiplyColor() }, "CUB3-3125"),
            Triple(ACParameterControllableSource.isScreenColorSupported(version), { source.containScreenColor() }, "CUB3-3126"),
            Triple(CModel.isMotionSyncSupported(version), { source.containMotionSyncSetting() }, "CUB3-3467"),
            Triple(ACDrawableSource.isBlendModeSupported(version), { source.containAdvancedBlend() }, "CUB3-2075"),
            Triple(CPartSource.isOffscreenRenderingSupported(version), { source.containOffscreenRendering() }, "CUB3-4195"),
            Triple(CAliasSource.isAliasSupported(version), { source.containAlias() }, "CUB3-4194")
        )
        // && short-circuits, so the model is scanned only for features the version lacks.
        val unsupported = features.filter { (supported, contains, _) -> !supported && contains() }
            .map { String.format(Messages.translate("CUB3-3254"), Messages.translate(it.third)) }
        if (unsupported.isEmpty()) return
        UUOption.showInformation(unsupported.joinToString("\n"), version.toString(), false, appCtrl.mainFrameCtrl.mainFrame)
    }
}
