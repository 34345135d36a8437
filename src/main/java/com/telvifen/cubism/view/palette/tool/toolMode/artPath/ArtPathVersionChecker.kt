/*
 * Prompts once per model about art path support. The prompt appears when a model with no art path
 * brushes becomes current and its target version lacks art path support. checkArtPathModel filters
 * through shouldCheckModel, whose guid list is the object's only state. promptVersionUpgrade may
 * then change the target version, and applyTargetVersion syncs the version combo box and runs the
 * app's art path enable step. The edit mode is switched at the end in either case.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.type.CArrayList
import com.telvifen.type.CModelGuid
import com.telvifen.ui.window.V
import com.telvifen.util.DialogResult
import com.telvifen.util.UUOption
import unnamed.ModeSwitcher

object ArtPathVersionChecker {
    /**
     * Guids of models that have already been checked; the shown code never removes entries, so
     * each model is prompted at most once.
     */
    private val loadedModelGuids = CArrayList<CModelGuid>()

    fun checkArtPathModel(pack: CECompletePack) {
        // Throws if there is no current edit mode or if it is not a CModelingEditMode_Main.
        val editMode: CModelingEditMode_Main =
            pack.currentEditMode!! as CModelingEditMode_Main

        //まだモデルが無い場合はリターン
        val currentModel = editMode.currentModel ?: return

        // アートパスチェックが必要なモデルかチェック
        if (!shouldCheckModel(currentModel)) {
            return
        }

        promptVersionUpgrade(editMode, pack)
    }

    private fun promptVersionUpgrade(mode: CModelingEditMode_Main, pack: CECompletePack) {
        val f: V = pack.mainFrameCtrl.mainFrame as V
        val model = mode.currentModel ?: return

        // まず、アートパスに対応したモデルかどうかを判定
        if (!CArtPath.isSupportedVersion(model.source.targetVersion)) {
            UUOption.confirmYesCancelDialog(
                Messages.translate("CUB3-3292"),
                null,
                false,
                f
            )

            val message: String = Messages.translate("CUB3-3293") + Messages
                .translate("CUB3-2609") + Messages.translate("CUB3-2610") + "\n" + Messages
                .translate("CUB3-2533")
            // Only YES changes anything; NO or cancel leave the target version as it is.
            val answer = UUOption.askYesNoCancel(message, null, false, f)

            if (answer == DialogResult.YES) {
                // A version that is already SDK-independent is kept; any other version is replaced
                // by CUBISM_LATEST_NO_SDK.
                if (!model.source.targetVersion.isSdkIndependent()) {
                    model.source.targetVersion = CETargetVersion.Versions.CUBISM_LATEST_NO_SDK // SDK非依存であることのチェックはこのif文で済ませている
                }

                applyTargetVersion(model)
            }
        }

        ModeSwitcher.switchMode(mode, true)
    }

    /**
     * The combo box is updated before the GUI enable step runs.
     */
    private fun applyTargetVersion(model: CModel) {
        //モデルのSDKターゲットバージョンをComboBoxに選択させておく
        refreshVersionCombo(model)

        CEAppCtrl.getInstance().artPathEnableCheckGUIProcess_exe()
    }

    private fun refreshVersionCombo(model: CModel) {
        // Selects the model's target version, then revalidates and repaints the combo box so the
        // change shows at once.
        CEAppCtrl.getInstance().mainFrameCtrl.viewCtrl.targetVersionSelector()
            .jComboBox.setSelectedItem(model.source.targetVersion)
        CEAppCtrl.getInstance().mainFrameCtrl.viewCtrl.targetVersionSelector().jComboBox.revalidate()
        CEAppCtrl.getInstance().mainFrameCtrl.viewCtrl.targetVersionSelector().jComboBox.repaint()
    }

    /**
     * A model that already has brushes returns false without its guid being recorded, so it is
     * checked again once its brush list is empty.
     */
    private fun shouldCheckModel(model: CModel): Boolean {
        if (!model.source.artPathBrushesSetting.brushes.isEmpty()) { // 既にアートパスが置いてある場合は不要
            return false
        }

        val modelGuid: CModelGuid = model.source.guid
        if (loadedModelGuids.contains(modelGuid)) {
            return false
        }

        loadedModelGuids.add(modelGuid)
        return true
    }
}
