/*
 * Wraps each kind of motion sync edit in a SimpleUndo or GroupUndo, adds it to one CUndoManager,
 * and attaches a listener that runs on both undo and redo to push the restored state back into the
 * UI. Callers such as PostProcSettingPane call these methods when an edit starts, so each entry
 * captures the object as it was then. Every setting and preset listener ends with host.save(), but
 * the two track-selection listeners only resync the combo box, track selection and timeline, and
 * do not save.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync.controller

import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncContext
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncPanel
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncUIHelper
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncUIHelper.MotionSyncComboItem
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.MotionSyncBakeSetting
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.SelectedIdsOfComboBox
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.TrackIdsOfComboBox
import com.telvifen.cubism.doc.model.motionSync.MotionSyncPostProcSetting
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.ui.control.CComboBox
import com.telvifen.undo.CUndoManager
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo

/**
 * モーションシンク機能におけるアンドゥ/リドゥの処理を担うクラス。
 * 対象となる設定値（後処理設定、ベイク設定、プリセットデータ、選択IDなど）の変更を
 * UndoManagerへ登録し、アンドゥ・リドゥ時の反映処理をリスナーとして設定する。
 *
 * @property host メインコンテキストインターフェースへの参照。
 */
class MotionSyncUndoRecorder(private val host: MotionSyncContext) {

    // === 外部に公開するプロパティ定義 ===
    /** Undoイベントを管理するマネージャーオブジェクトへの参照。 */
    var undoManager = CUndoManager()
        /**
         * Only this class can replace the manager. No shown method does, so every record call adds
         * to the same instance.
         */
        private set

    // === 内部イベント登録メソッド ===

    /**
     * ベイク設定の変更履歴を登録するメソッド。
     * アンドゥ・リドゥ実行時に設定値をUIへ反映し、保存する。
     *
     * @param setting 記録対象となるベイク設定のインスタンス。
     */
    fun recordBakeSetting(setting: MotionSyncBakeSetting) {
        // 単純な値の保持と復元を行うユーティリティを利用する
        val ud = SimpleUndo("MotionSyncBakeSetting", setting)

        undoManager.addEdit(ud)

        // The listener captures the same setting reference that was recorded, and hands it to the
        // settings panel on undo and on redo.
        ud.addUndoRedoListener {
            // アンドゥ・リドゥ実行時のコールバック処理定義
            host.settingsPanel.applySetting(setting)

            // 変更をパラメータ本体に反映
            host.save()
        }
    }

    /**
     * 後処理設定の変更履歴を登録するメソッド。
     * アンドゥ・リドゥ実行時に後処理設定をUI部品へ反映し、保存する。
     *
     * @param setting 記録対象となる後処理設定データのインスタンス。
     */
    fun recordPostProcSetting(setting: MotionSyncPostProcSetting) {
        val ud = SimpleUndo("MotionSyncPostProcSetting", setting)

        undoManager.addEdit(ud)

        // Goes through host.mainPanel.applyPostProcSetting, which for PostProcSettingPane stores a
        // copy in the host and updates the sliders before this save runs.
        ud.addUndoRedoListener {
            // UI部品へ設定値を反映させる
            host.mainPanel.applyPostProcSetting(setting)

            // 変更をモデルデータに保存
            host.save()
        }
    }

    /**
     * 複数の変更履歴をまとめてアンドゥ単位として記録する。
     * オプションで追加のアンドゥトークンリストを受け取り、結合して処理可能。
     *
     * @param priorUndos 事前に作成された関連するアンドゥトークンのリスト（任意）。
     */
    fun recordUndos(priorUndos: List<SimpleUndo>? = null) {
        // Host state, the current selected IDs and any prior undos go into one group, so a single
        // undo step reverts all of them together.
        val groupUd = GroupUndo().apply {
            // 自身の __undoable__ を追加
            this += host.undoable

            // 選択ID情報をトラッキング対象に含める
            this += SimpleUndo("SelectedIds", host.selectedIds)

            // A null or empty list adds nothing, which leaves just the two host entries.
            priorUndos?.forEach { undo -> this += undo }
        }

        // マネージャーにイベントを登録
        undoManager.addEdit(groupUd)

        // リスナー登録：アンドゥ実行時、リドゥ実行時に同じ処理を行う
        groupUd.addUndoRedoListener {
            // 選択IDをUIへ反映して保存
            host.presetPanel.applySelectedIds(host.selectedIds)
            // Reads host.selectedIds at undo time rather than a captured reference, so the panel
            // shows whatever the group restored.
            host.save()
        }
    }

    /**
     * コンボボックスの選択状態の変更履歴を登録するメソッド。
     * UndoManagerへ登録後、ユーザーからのアンドゥ・リドゥ操作をコールバックで処理する。
     *
     * @param st 状態データを格納するインスタンス。
     */
    fun recordSelectedIds(st: SelectedIdsOfComboBox) {
        // Even a single entry is wrapped in a group, which keeps its listener behaviour the same
        // as the multi-entry cases.
        val ud = GroupUndo().apply { this += SimpleUndo("SelectedIdsOfComboBox", st) }

        undoManager.addEdit(ud)

        ud.addUndoRedoListener {
            // 状態復元に伴うUI同期処理
            host.presetPanel.applySelectedIds(st)
            host.save()
        }
    }

    /**
     * プリセットデータと選択状態のセットを変更履歴として記録するメソッド。
     * 選択 ID と合わせて状態を一括保存する。
     *
     * @param st 現在の選択状態データ。
     */
    fun recordPresetAndSelectedIds(st: SelectedIdsOfComboBox) {
        val ud = GroupUndo().apply {
            // The preset manager and selection are recorded together, so undoing a preset change
            // also restores which preset was selected.
            this += SimpleUndo("PresetManager", host.presetManager)
            this += SimpleUndo("SelectedIds", st)
        }

        undoManager.addEdit(ud)

        ud.addUndoRedoListener {
            // UIへの反映と保存処理を実行
            host.presetPanel.applySelectedIds(st)
            host.save()
        }
    }

    /**
     * トラック選択ドロップダウンの状態変更を履歴管理下に置く。
     * 選択された ID をアンドゥ対象に含め、UIの追従も同時に行う。
     */
    fun recordSelectedTrack(ids: TrackIdsOfComboBox, combo: CComboBox<MotionSyncComboItem>, panel: MotionSyncPanel) {
        val ud = GroupUndo().apply {
            this += SimpleUndo("SelectedTrackId", ids)
            // The panel's combo selection is captured with the track ID, since switching tracks
            // can change it.
            this += SimpleUndo("SelectedIdsOfComboBox", panel.selectedIds)
        }

        undoManager.addEdit(ud)

        ud.addUndoRedoListener {
            // 状態の再同期処理を実行（選択 ID に基づき前回の状態へ戻す）
            MotionSyncUIHelper.selectComboItemById(combo, ids.modelTrackId)

            // The combo must be reselected first, because selectModelTrack takes the combo's
            // resulting index.
            panel.trackSelection.selectModelTrack(combo.selectedIndex)

            // タイムラインUIを指定されたトラックで更新
            val model = panel.currentTrackSource
            // The timeline is rebuilt from the panel's current track source after the selection
            // changes, then refreshed so the restored track is drawn.
            model.sceneSource.timelineInfo.updateTrack(model)
            TimelineUtils.refreshTimeline(model.sceneSource.timelineInfo.timeline)

            // プリセットパネルも最新状態に同期させる
            panel.presetPanel.applySelectedIds(panel.selectedIds)
        }
    }

    /**
     * オーディオトラック選択の変更履歴を登録するメソッド。
     * モデルトラックと同様の手法で、サウンドトラックIDの復元を行う。
     */
    fun recordSoundTrackSelection(
        ids: TrackIdsOfComboBox,
        combo: CComboBox<MotionSyncComboItem>,
        panel: MotionSyncPanel
    ) {
        // A plain SimpleUndo with no group, restoring only the sound track ID.
        val ud = SimpleUndo("SelectedTrackId", ids)

        undoManager.addEdit(ud)

        ud.addUndoRedoListener {
            // UI部品（オーディオトラック選択）の復元ロジック定義
            MotionSyncUIHelper.selectComboItemById(combo, ids.soundTrackId)

            panel.trackSelection.selectSoundTrack(combo.selectedIndex)

            // Neither track listener calls host.save(), so these restores change UI and panel
            // state only.
            panel.updateSoundTrack()
        }
    }

    /**
     * recordUndos here is the instance method called with no prior undos.
     */
    companion object {
        /** [recorder] のホストの状態と選択IDをひとつのアンドゥとして記録する */
        fun recordUndos(recorder: MotionSyncUndoRecorder) = recorder.recordUndos()
    }
}
