package com.telvifen.cubism.view

import com.formdev.flatlaf.util.UIScale
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.animation.CSceneEditMode
import com.telvifen.cubism.doc.animation.ui.AutoMotionDialog
import com.telvifen.cubism.doc.model.deformer.autoYure.AutoYureDeformer
import com.telvifen.cubism.doc.model.extension.meshGenerator.ui.AutoMeshGenerate_DialogType
import com.telvifen.cubism.doc.model.extension.rotate3d.EditorHost
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Base
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.doc.modeling.ui.artPath.ArtPathLinePicker
import com.telvifen.cubism.doc.webSocket.api.fileExport.FileExportStatus
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.setting.AppSetting.ParamSetting
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.dialog.ParameterTableDialog
import com.telvifen.cubism.view.dialog.RotationDeformerInterpolationDialog
import com.telvifen.cubism.view.palette.parameter.ParameterPaletteController
import com.telvifen.cubism.view.palette.parameter.dialog.ExtensionInterpolationDialog
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Arrow
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolMode_Arrow
import com.telvifen.doc.IEditMode
import com.telvifen.inspector.InspectorFactory
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.type.CColor
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.menu.CMenu
import com.telvifen.util.FileUtils
import com.telvifen.util.UUConfig
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger
import app.text.Messages
import java.io.File

class CEMainFrameCtrl : ICTreeAccessible {

    internal val appCtrl: CEAppCtrl

    val completePack: CECompletePack

    private val viewCtrl: CEMainFrameViewCtrl

    private val dockManager: CEDockWrapper

    /**
     * Listeners receive the new mode, which may be null, after every setEditMode call.
     */
    @Deprecated("#-# 直接参照せずにCECompletePack.addCurrentEditModeChanged経由でセットすること")
    val currentEditModeChangedListeners: ArrayList<(IEditMode?) -> Unit>

    private val SAVE_RECENT_FILE_MAX: Int

    internal var menuFileRecentFileHistory: CMenu
    // 最新のファイル
    var recentFilePath: String? = null

    private val treeAccess: ListTreeAccess

    /**
     * 各モードによってGUIの表示、非表示、有効、無効を切り替える
     */
    fun setEditMode(editMode: IEditMode?) {
        // A null mode leaves every modeling flag false. The modeling toolbar is still shown, but
        // all modeling tools are disabled.
        val isAnimationEditor = editMode is CSceneEditMode || editMode == IEditMode.animationEditMode()
        var isModelingEditor = false
        var isModelingEditorMainEditMode = false
        var isModelingEditorMeshEditMode = false
        var isModelingEditorFormAnimationMode = false
        if (editMode != null) {
            isModelingEditor = editMode is CModelingEditMode_Base
            isModelingEditorMainEditMode = editMode is CModelingEditMode_Main
            isModelingEditorMeshEditMode = editMode is CModelingEditMode_MeshEditor
            // Form animation mode is the main modeling mode with a form animation view as the
            // current view. It is the only case that turns off the deformer, texture and mesh
            // tools below.
            if (editMode is CModelingEditMode_Main) {
                val cuvec = editMode.completePack
                if (cuvec.currentViewContext is CEViewContext_FormAnimationView) {
                    isModelingEditorFormAnimationMode = true
                }
            }
        }

        viewCtrl.modelingToolBar.setVisible(!isAnimationEditor)
        viewCtrl.animationToolBar.setVisible(isAnimationEditor)

        // テクスチャーリスト
        // モデリング編フォームアニメーション編集時は利用不可
        viewCtrl.toolBtnTextureList.setEnabled(isModelingEditorMainEditMode && !isModelingEditorFormAnimationMode)

        // 自動メッシュ生成
        viewCtrl.toolBtnAutoMesh.setEnabled(isModelingEditorMainEditMode && !isModelingEditorFormAnimationMode)

        // 変形器　ワープ
        viewCtrl.toolBtnCreateWarpDeformer.setEnabled(isModelingEditorMainEditMode && !isModelingEditorFormAnimationMode)

        // 変形器　回転
        viewCtrl.toolBtnCreateRotationDeformer.setEnabled(isModelingEditorMainEditMode && !isModelingEditorFormAnimationMode)

        // 矢印グループ
        viewCtrl.toolGroupArrow.setEnabled(isModelingEditorMainEditMode)

        // 選択ブラシグループ
        viewCtrl.toolGroupBrushSelection.setEnabled(isModelingEditorMainEditMode)

        // 投げ縄グループ
        viewCtrl.toolGroupLasso.setEnabled(isModelingEditorMainEditMode)

        // パペットワープグループ
        // モデリング編フォームアニメーション編集時は利用不可
        viewCtrl.toolGroupController.setEnabled(isModelingEditorMainEditMode && !isModelingEditorFormAnimationMode)

        // 制御点ブラシグループ
        viewCtrl.toolGroupDeformBrush.setEnabled(isModelingEditorMainEditMode)

        // パスグループ
        viewCtrl.toolGroupArtPath.setEnabled(isModelingEditorMainEditMode)

        // 演算グループ　回転
        // モデリング編フォームアニメーション編集時は利用不可
        viewCtrl.toolGroupRotationDeformer.setEnabled(isModelingEditorMainEditMode && !isModelingEditorFormAnimationMode)

        // 演算グループ　結合
        // モデリング編フォームアニメーション編集時は利用不可
        viewCtrl.toolGroupGlue.setEnabled(isModelingEditorMainEditMode && !isModelingEditorFormAnimationMode)

        // パラメータコントローラーグループ
        viewCtrl.toolGroupParamCtrl.setEnabled(isAnimationEditor)

        // メッシュ編集グループ
        // モデリング編フォームアニメーション編集時は利用不可
        viewCtrl.toolGroupMeshEdit.setEnabled((isModelingEditorMainEditMode || isModelingEditorMeshEditMode) && !isModelingEditorFormAnimationMode)
        viewCtrl.menuMeshEdit.setVisible(isModelingEditorMeshEditMode)
        viewCtrl.menuMeshEdit.setBackgroundColor(CColor(FlatLaFCommon.theme.meshEditBackground()))


        // Inspector validation is on only while editing form animation.
        InspectorFactory.setValidating(isModelingEditorFormAnimationMode)

        //自動メッシュ生成ダイアログを閉じる
        AutoMeshGenerate_DialogType.closeDialog()

        // アートパスの編集ダイアログを閉じる
        ArtPathLinePicker.hide()

        //補間設定ダイアログを閉じる
        ExtensionInterpolationDialog.closeDialog()

        //回転器の補間設定ダイアログを閉じる
        RotationDeformerInterpolationDialog.closeDialog()

        //パラメータ表一覧ダイアログを閉じる
        ParameterTableDialog.closeDialog()

        // 3Dオブジェクトのプロパティなどを表示するダイアログを閉じる
        EditorHost.closeDialog()

        // 自動モーション生成ダイアログを閉じる
        AutoYureDeformer.closeDialog()


        // 新設計モーション自動生成ダイアログ
        val autoMotionDialog = AutoMotionDialog
        autoMotionDialog.closeDialog()


        // Several tool groups are disabled in this mode, so the arrow tool is forced to keep a
        // usable tool selected.
        if (isModelingEditorFormAnimationMode) {
            appCtrl.setupCurrentTool(ToolGroup_Arrow, ToolMode_Arrow, true)
        }

        if (editMode is CModelingEditMode_Main) {
            val doc = editMode.doc
            if (doc != null) {
                //モデリング編編集モード切り替え時に、フォームアニメーションビューが存在する場合は表示する
                if (!doc.isFaHintDialogShown) {
                    if (!(doc.completePack.currentViewContext is CEViewContext_FormAnimationView)) {
                        var hasFormAnimationView = false
                        for (viewContext in doc.viewContexts) {
                            if (viewContext is CEViewContext_FormAnimationView) {
                                hasFormAnimationView = true
                                break
                            }
                        }

                        if (hasFormAnimationView) {
                            UUOption.showInformationDialog(
                                Messages.translate("CUB3-2642")
                                        + Messages.translate("CUB3-2643")
                                        + Messages.translate("CUB3-2644")
                                        + Messages.translate("CUB3-2645")
                            )
                            doc.isFaHintDialogShown = true
                        }
                    }
                }
            }
        }

        FileExportStatus.update()

        // Listeners run last, so they see the toolbars, dialogs and tool already updated for the
        // new mode.
        for (function in this.currentEditModeChangedListeners) {
            function.invoke(editMode)
        }
    }

    /**
     * ビューが変更された
     * @param newView 新しいビュー
     */
    fun viewContextChanged(newView: CEViewContext?) {
        fun cleanupTargetVersionComboBox() {
            // Clearing first keeps the previous model's version from staying selected if setting
            // the new one does not take.
            viewCtrl.targetVersionComboBox.setSelectedIndex(-1)
        }

        if (newView is CEViewContext_ModelingView) {
            viewCtrl.toolPanelSdkVersion.removeAll()
            cleanupTargetVersionComboBox()
            val targetVer = newView.model.source.targetVersion
            viewCtrl.targetVersionComboBox.setSelectedItem(targetVer)
            viewCtrl.toolPanelSdkVersion.add(viewCtrl.firstPane)
            viewCtrl.toolPanelSdkVersion.revalidate()
        } else {

            // Views that are not modeling views show the second pane and never touch the version
            // combo box.
            viewCtrl.toolPanelSdkVersion.removeAll()
            viewCtrl.toolPanelSdkVersion.add(viewCtrl.secondPane)
            viewCtrl.toolPanelSdkVersion.revalidate()
        }
    }


    /**
     * ファイルのリストの更新
     */
    fun updateFileRecentFileList(_saveConfig: String? = null) {
        // The menu is cleared before the blank check, so an empty or cleared config leaves an
        // empty, disabled submenu.
        UiThreads.invokeAndReturn { this.menuFileRecentFileHistory.getJMenu().removeAll() }

        var saveConfigText = _saveConfig
        if (saveConfigText == null) saveConfigText = UUConfig.get("cemainframectrl.MenuBar.Menu.File.RecentFileList", "")
        if (saveConfigText.isBlank()) {
            viewCtrl.menuItemFileRecentFile.setEnabled(false)
            viewCtrl.menuFileRecentFileHistory.setEnabled(false)
            return
        }

        viewCtrl.menuItemFileRecentFile.setEnabled(true)
        viewCtrl.menuFileRecentFileHistory.setEnabled(true)


        // 取得したファイルをメニューに追加する
        val split = saveConfigText.split("\n")
        // Entries are appended at the end of the stored list, so the last line is the newest file.
        // It becomes recentFilePath before any existence check, so it may name a file that no
        // longer exists.
        val recentFileStr = split[split.count() - 1]
        recentFilePath = recentFileStr.split("\t")[0]

        val filelist = ArrayList<Triple<String, String, File>>()
        // Walking the list in reverse puts the newest file at the top of the menu. Each line is
        // "path\tname". A line without exactly one tab gets the name "undefined".
        for (line in split.reversed()) {
            val recentFile = line.split("\t")
            val recentFilePath = recentFile[0]
            val file = File(recentFilePath)

            // ファイルの存在チェック
            if (FileUtils.exists(file, 100L) == true) {
                val recentFileName = if (recentFile.size == 2) recentFile[1] else "undefined"
                filelist.add(Triple(recentFileName, recentFilePath,file))//(名前、ファイルパス、ファイル)
            }
        }
        UiThreads.invokeAndReturn(AddRecentFileItemsTask(filelist,this))
    }

    /**
     * 　最近使ったファイルのリスト登録
     * @param filepath　ファイルパス
     */
    fun resistRecentFileList(filepath:String, fileName:String?) {

        // 取得済みの「最近使ったファイル」を取得
        val recentFileList = UUConfig.get("cemainframectrl.MenuBar.Menu.File.RecentFileList")?.split("\n")

        var result:String
        // With no stored key, the new entry becomes the whole list.
        if (recentFileList == null) {
            result = filepath + "\t" + fileName
        } else {
            // 一時リストに登録
            val newFileList = ArrayList<String>()
            for (file in recentFileList) {
                // 重複したファイルパスを削除
                if (file == filepath + "\t" + fileName) continue

                newFileList.add(file)
            }
            newFileList.add(filepath + "\t" + fileName)
            // 最大登録数を超えた場合は、先頭の一件を削除
            if (newFileList.size > SAVE_RECENT_FILE_MAX) {
                var afterContent = ""
                for (i in newFileList.withIndex()) {
                    if (i.index == 0) continue
                    afterContent += "${i.value}\n"
                }
                // trim removes the trailing newline left by the loop, so the stored text has the
                // same shape as joinToString output.
                result = afterContent.trim()
            } else {
                // ファイル名を改行で区切って、一つの文字列にする
                result  =  newFileList.joinToString("\n")
            }
        }
        // Configファイル更新
        UUConfig.set("cemainframectrl.MenuBar.Menu.File.RecentFileList",result)
        // 最近使ったファイルのリスト更新
        updateFileRecentFileList(result)
    }

    /**
     * 　最近使ったファイルのリストをクリア
     */
    fun clearRecentFileList() {
        // An empty string is treated as blank on reload, which disables both recent-file menu
        // items.
        UUConfig.set("cemainframectrl.MenuBar.Menu.File.RecentFileList","")
        updateFileRecentFileList()
    }

    /**
     * 編集レベルのGUIを変更する
     */
    fun updateEditLevelGui(level: Int) {
        // Only levels 1 to 3 are valid. Any other value throws before any control changes.
        when (level) {
            1 -> {
                viewCtrl.toggleEditLevel1.setSelected(true)
                viewCtrl.menuItemCheckBtnEditLevel1.setSelected(true)
                viewCtrl.menuItemCheckBtnEditLevel2.setSelected(false)
                viewCtrl.menuItemCheckBtnEditLevel3.setSelected(false)
                viewCtrl.menuItemFaCheckBtnEditLevel1.setSelected(true)
                viewCtrl.menuItemFaCheckBtnEditLevel2.setSelected(false)
                viewCtrl.menuItemFaCheckBtnEditLevel3.setSelected(false)
            }

            2 -> {
                viewCtrl.toggleEditLevel2.setSelected(true)
                viewCtrl.menuItemCheckBtnEditLevel1.setSelected(false)
                viewCtrl.menuItemCheckBtnEditLevel2.setSelected(true)
                viewCtrl.menuItemCheckBtnEditLevel3.setSelected(false)
                viewCtrl.menuItemFaCheckBtnEditLevel1.setSelected(false)
                viewCtrl.menuItemFaCheckBtnEditLevel2.setSelected(true)
                viewCtrl.menuItemFaCheckBtnEditLevel3.setSelected(false)
            }

            3 -> {
                viewCtrl.toggleEditLevel3.setSelected(true)
                viewCtrl.menuItemCheckBtnEditLevel1.setSelected(false)
                viewCtrl.menuItemCheckBtnEditLevel2.setSelected(false)
                viewCtrl.menuItemCheckBtnEditLevel3.setSelected(true)
                viewCtrl.menuItemFaCheckBtnEditLevel1.setSelected(false)
                viewCtrl.menuItemFaCheckBtnEditLevel2.setSelected(false)
                viewCtrl.menuItemFaCheckBtnEditLevel3.setSelected(true)
            }
            else -> {
                throw UnsupportedOperationException("not implemented : $level")
            }
        }

        // With no current view there is no palette to refresh, so the workspace is left as is.
        if (completePack.currentViewContext == null) return

        //編集レベルが切り替わった際のパレット対応。
        //ワークスペースをいったん外して再びつけることで表示を更新する
        val wk = dockManager.paletteManager.getWorkspaceByGuid(dockManager.paletteManager.currentWorkspaceGuid)
        // If the current workspace GUID is not found, the default workspace is attached instead.
        val id = wk?.id ?: CEDockWrapper.defaultWorkspaceId()
        dockManager.changeWorkspace(id)
    }

    /**
     * メニューの機能を制限/有効/無効にする。
     */
    fun setMenuFunctionalRestriction(restrict: Boolean) {
        // ファイル系メニューの制限
        viewCtrl.menuItemFileSave.setEnabled(restrict)
        // The flag goes straight to setEnabled, so true enables these items and false disables
        // them.
        viewCtrl.menuItemFileSaveAs.setEnabled(restrict)
        viewCtrl.menuExportPictureAndAnimation.setEnabled(restrict)
        viewCtrl.menuFileExportModelSettingFile.setEnabled(restrict)
        // CSV系メニューの制限
        viewCtrl.menuCsvImportExportModelIds.setEnabled(restrict)
        viewCtrl.menuCsvImportExportModelIdsParameter.setEnabled(restrict)
        viewCtrl.menuCsvExportModelIds.setEnabled(restrict)
        viewCtrl.menuCsvImportModelIds.setEnabled(restrict)
        viewCtrl.menuCsvExportModelIdsParameter.setEnabled(restrict)
        viewCtrl.menuCsvImportModelIdsParameter.setEnabled(restrict)
        viewCtrl.menuCsvModelInfo.setEnabled(restrict)
        viewCtrl.menuCsvExportModelInfo.setEnabled(restrict)
        viewCtrl.menuCsvImportModelInfo.setEnabled(restrict)

        viewCtrl.menuFileCollection.setEnabled(restrict)

        //テンプレートモデルの書き出しメニューの制限
        viewCtrl.menuItemExportAsTemplate.setEnabled(restrict)
    }

    fun setLicenseMenuEnable(
        enableRegist: Boolean,
        enableRevoke: Boolean,
        enableOnline: Boolean,
        registToolTipText: String? = null,
        revokeToolTipText: String? = null
    ) {

        // ライセンス登録メニュー
        viewCtrl.menuItemRegisterLicense.apply {
            setEnabled(enableRegist)
            setToolTipText(registToolTipText)
        }

        // ライセンス解除メニュー
        viewCtrl.menuItemRevokeLicense.apply {
            setEnabled(enableRevoke)
            setToolTipText(revokeToolTipText)
        }

        // ライセンスチェックメニュー
        viewCtrl.menuItemUpdateOnlineLicense.apply {
            setEnabled(enableOnline)
        }

    }

    override fun getTreeAccess(): ListTreeAccess = treeAccess

    fun command_changeDefaultKeyformLocked() {
        // When the gate blocks, the lock state is left unchanged.
        if (ViewStateGate.isBlocked(ViewStateGate.defaultKeyformLockCheck())) return

        val currentDoc = completePack.currentDoc
        // A document that is not a modeling document, or one with no model source, counts as
        // unlocked, so the command locks.
        val isDefaultKeyformLocked = if (currentDoc is CModelingDocument) {
            currentDoc.modelSource?.isDefaultKeyformLocked ?: false
        } else {
            false
        }

        if (isDefaultKeyformLocked) {
            completePack.actionPerformed(ActionIds.unlockDefaultKeyform())
        } else {
            completePack.actionPerformed(ActionIds.lockDefaultKeyform())
        }
    }

    fun command_syncParametersAcrossTabs() {
        // 設定を反転
        ParamSetting.setSyncParametersAcrossTabs(!ParamSetting.isSyncParametersAcrossTabs())

        // 有効化された場合、実際にパラメーター値を更新
        if (ParamSetting.isSyncParametersAcrossTabs()) {
            // Values are synced only when the setting is turned on. Turning it off leaves the
            // current values in place.
            ParameterPaletteController.syncParameterValues(completePack, { completePack.repaintCanvas() })
        }

        // Configの更新(UUConfig：設定の永続化で保存)
        UUConfig.set(ParamSetting.getSyncParametersAcrossTabsByParamIdConfigKey(), ParamSetting.isSyncParametersAcrossTabs())
    }

    /**
     * UIスケール情報をAppLoggerに出力
     */
    private fun outputUIScaleInfo() {
        val graphicsConfiguration = mainFrame.jFrame.graphicsConfiguration
        // The configuration is null until the frame is displayed, so the scale cannot be read yet.
        if (graphicsConfiguration != null) {
            val boundScaleFactor = UIScale.getSystemScaleFactor(graphicsConfiguration)
            // A factor of 1.5 is logged as "150.00%".
            AppLogger.info(Messages.identity("application ui scale : %.2f%%".format(boundScaleFactor * 100)), true)
        } else {
            AppLogger.info(Messages.identity("application ui scale : uninitialized."), true)
        }
    }
}
