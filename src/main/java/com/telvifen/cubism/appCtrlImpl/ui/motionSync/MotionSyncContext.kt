/*
 * Defines the shared context that the motion sync UI parts are given. The model source is read
 * from the controller once, at construction, and kept for the life of the context. Every setting,
 * selection, panel, undo and preset member is abstract and supplied by a subclass. Because
 * modelSource is a val, reload() and refreshSettings() cannot replace it, and only the abstract
 * members can reflect reloaded data. The companion's logo icon is built once and shared by all
 * contexts.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync

import com.telvifen.cubism.appCtrlImpl.ui.motionSync.component.MotionSyncBakeSettingPanel
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.component.ComboSelectionSink
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.component.PostProcSettingPane
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.MotionSyncBakeSetting
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.SelectedIdsOfComboBox
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.pane.MotionSync_TabbedSettingPane
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.controller.MotionSyncControllerBase
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.controller.MotionSyncUndoRecorder
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSource
import com.telvifen.cubism.doc.model.motionSync.MotionSyncPresetManager
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CIcon
import com.telvifen.undo.ACUndoable

/**
 * モーションシンク機能の共通コンテキストを提供
 */
abstract class MotionSyncContext(controller: MotionSyncControllerBase) {

    /**
     * モデルソース
     */
    val modelSource: CModelSource = controller.getModelSource()
    /**
     * Nullable, so callers must handle a subclass that has no motion sync setting at the moment.
     */
    abstract val motionSyncSetting: CMotionSyncSettingSource?
    /**
     * モーションシンク焼き込み設定
     */
    abstract val bakeSetting: MotionSyncBakeSetting

    /**
     * 選択状態
     */
    abstract val selectedIds: SelectedIdsOfComboBox

    /**
     * プリセットスイッチマッピング
     */
    abstract val switchMap: MotionSyncUndoRecorder

    /**
     * プリセットパネル
     */
    abstract val presetPanel: ComboSelectionSink

    /**
     * タブ設定パネル
     */
    abstract val tabbedSettingPane: MotionSync_TabbedSettingPane

    /**
     * メインパネル
     */
    abstract val mainPanel: PostProcSettingPane

    /**
     * 焼き込み設定パネル
     */
    abstract val settingsPanel: MotionSyncBakeSettingPanel

    /**
     * 選択されたIDに基づいて設定名を取得
     */
    abstract fun findSettingName(selectedId: String?): String?

    /**
     * コンボボックスの選択を設定
     */
    abstract fun setSelectedId(id: String?)

    /**
     * コントローラーからデータを再読み込み
     */
    abstract fun reload()

    /**
     * 初期化処理
     */
    protected abstract fun onInitialized()
    abstract val presetManager: MotionSyncPresetManager
    /**
     * Returns the read-only List type, so changes to the set of sources go through
     * setSettingSources instead.
     */
    abstract fun getSettingSources(): List<CMotionSyncSettingSource>
    abstract fun refreshSettings()
    /**
     * Like motionSyncSetting this is nullable, and undoable below is too, so callers need a path
     * for having no current setting or nothing to undo.
     */
    abstract val currentSetting: CMotionSyncSettingSource?
    abstract val selectedName: String
    abstract fun save()
    abstract val undoable: ACUndoable?
    abstract fun setSettingSources(sources: List<CMotionSyncSettingSource>)

    /**
     * Loaded when the companion is first used and then shared by every context instance, so the
     * image is read only once.
     */
    companion object {
        /**
         * CRIロゴアイコン
         */
        val logoIcon: CIcon = HiDPIUtils.createIcon(
            ResolutionImageSet("image/motion-sync/CRI-logo-motion-sync_116x32.png")
        )
    }
}
