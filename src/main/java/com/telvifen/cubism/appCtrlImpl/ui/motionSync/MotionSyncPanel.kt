/*
 * Edits the motion sync settings kept by a ModelingMotionSyncController. One combo picks the
 * setting, a second picks a preset of that setting's sync type, and tabs edit the setting. Combos
 * for a model track and a sound track appear only when tracks are given. Every selection goes
 * through setSelectedId: it asks the controller to select, copies back the source and preset ids
 * the controller ended with, and then updateUI rebuilds the combos and tabs. Applying a preset or
 * adding a setting records undo state first and saves at once. selectedIds and trackIds hold the
 * ids of the current choices.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync

import app.text.Messages
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncUIHelper.MotionSyncComboItem
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.component.ComboSelectionSink
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.component.MotionSyncBakeSettingPanel
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.component.PostProcSettingPane
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.controller.ModelingMotionSyncController
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.controller.MotionSyncUndoRecorder
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.MotionSyncBakeSetting
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.SelectedIdsOfComboBox
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.TrackIdsOfComboBox
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.pane.MotionSync_TabbedSettingPane
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_JavaSoundTrack_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.model.id.CMotionSyncSettingId
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSource
import com.telvifen.cubism.doc.model.motionSync.MotionSyncPreset
import com.telvifen.cubism.doc.model.motionSync.MotionSyncPresetManager
import com.telvifen.core.CopyParam
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CLabel
import com.telvifen.undo.ACUndoable

/**
 * モーションシンクの設定パネル。
 * モデルの設定を選ぶコンボ、プリセットを選ぶコンボ、設定のタブと、
 * (タイムラインから開いたときは) モデルトラックと音声トラックを選ぶコンボを持つ。
 *
 * @param modelTracks 選べるモデルトラック (モデリングビューからは空)
 * @param soundTracks 選べる音声トラック (モデリングビューからは空)
 */
class MotionSyncPanel(
    val controller: ModelingMotionSyncController,
    private val modelTracks: List<ICMvTrack_Source> = emptyList(),
    private val soundTracks: List<CMvTrack_JavaSoundTrack_Source> = emptyList()
) : MotionSyncContext(controller) {

    /** パネル全体 */
    val widget = CVBox()

    val undoRecorder = MotionSyncUndoRecorder(this)

    override val switchMap: MotionSyncUndoRecorder get() = undoRecorder

    override val selectedIds = SelectedIdsOfComboBox(null, null, null, null)

    /** 選択中のトラックのID */
    val trackIds = TrackIdsOfComboBox(null, null)

    override val motionSyncSetting: CMotionSyncSettingSource? get() = controller.settingSource
    override val currentSetting: CMotionSyncSettingSource? get() = controller.settingSource
    override val bakeSetting: MotionSyncBakeSetting get() = controller.bakeSetting
    override val presetManager: MotionSyncPresetManager get() = controller.presetManager
    override val selectedName: String get() = currentSetting?.name ?: ""
    override val undoable: ACUndoable? get() = controller.getUndo()

    override val mainPanel: PostProcSettingPane by lazy { PostProcSettingPane(this, undoRecorder) }
    override val settingsPanel: MotionSyncBakeSettingPanel by lazy { MotionSyncBakeSettingPanel(this, undoRecorder) }
    override val tabbedSettingPane: MotionSync_TabbedSettingPane by lazy { MotionSync_TabbedSettingPane(this) }
    override val presetPanel: ComboSelectionSink = PresetSelection()

    private val settingCombo = CComboBox<MotionSyncComboItem>()
    private val presetCombo = CComboBox<MotionSyncComboItem>()
    private val modelTrackCombo = CComboBox(modelTracks.map { MotionSyncComboItem(it.guid.toString(), it.name) })
    private val soundTrackCombo = CComboBox(soundTracks.map { MotionSyncComboItem(it.guid.toString(), it.name) })

    /**
     * -1 means none chosen; getOrNull then yields null for selectedTrack and selectedSoundTrack.
     */
    private var modelTrackIndex = -1
    private var soundTrackIndex = -1

    /** 選ばれているモデルトラック */
    val selectedTrack: ICMvTrack_Source? get() = modelTracks.getOrNull(modelTrackIndex)

    /** 選ばれている音声トラック */
    val selectedSoundTrack: CMvTrack_JavaSoundTrack_Source? get() = soundTracks.getOrNull(soundTrackIndex)

    /** 選ばれているモデルトラック (なければ先頭) */
    val currentTrackSource: ICMvTrack_Source get() = selectedTrack ?: modelTracks.first()

    /** トラックの選択 (アンドゥ・リドゥでコンボが戻ったときに使う) */
    val trackSelection = TrackSelection()

    /** 選択IDの変更をプリセットのコンボに伝える */
    val comboSelectPublisher = ComboSelectPublisher()

    /**
     * Must stay below every property declaration, because onInitialized uses the combos,
     * trackSelection and the lazy panes, and those must exist by then.
     */
    init {
        onInitialized()
    }

    override fun onInitialized() {
        // The id checks make choosing the entry already current do nothing; only a different id
        // reselects the setting or applies a preset.
        settingCombo.setOnSelected { item -> if (item != null && item.id != selectedIds.sourceId) setSelectedId(item.id) }
        presetCombo.setOnSelected { item -> if (item != null && item.id != currentSetting?.presetId) applyPreset(item.id) }
        widget.apply {
            setMarginInt(8)
            // Track rows appear only when tracks were given. Opened from the modeling view, the
            // panel therefore holds just the setting row, the preset row and the tabs.
            if (modelTracks.isNotEmpty()) {
                modelTrackCombo.setOnSelected(ModelTrackComboListener(modelTrackCombo, modelTracks, this@MotionSyncPanel))
                +row(Messages.identity("モデルトラック"), modelTrackCombo)
            }
            if (soundTracks.isNotEmpty()) {
                soundTrackCombo.setOnSelected(SoundTrackComboListener(soundTrackCombo, soundTracks, this@MotionSyncPanel))
                +row(Messages.identity("音声トラック"), soundTrackCombo)
            }
            +row(Messages.identity("設定"), settingCombo)
            +row(Messages.identity("プリセット"), presetCombo)
            +tabbedSettingPane
            // The tabs take any extra height.
            setVgrow(tabbedSettingPane, FillPolicy.ALWAYS)
        }
        // The first track of each list starts chosen. selectModelTrack also selects its combo
        // entry, while selectSoundTrack sets only the index and trackIds.
        if (modelTracks.isNotEmpty()) trackSelection.selectModelTrack(0)
        if (soundTracks.isNotEmpty()) trackSelection.selectSoundTrack(0)
        reload()
    }

    private fun row(title: String, combo: CComboBox<MotionSyncComboItem>) = CHBox().apply {
        +CLabel("$title : ")
        +combo
        setHgrow(combo, FillPolicy.ALWAYS)
    }

    override fun findSettingName(selectedId: String?): String? =
        getSettingSources().firstOrNull { it.id.idString == selectedId }?.name

    override fun setSelectedId(id: String?) {
        // The ids are read back from the controller's resulting selection, not copied from id.
        // They therefore match the controller even when it did not select id.
        controller.selectSettingSource(id)
        selectedIds.sourceId = controller.settingSource?.id?.idString
        selectedIds.presetId = controller.settingSource?.presetId
        updateUI()
    }

    override fun reload() {
        controller.rebuildParameterMap()
        // The current id is read before the combo is refilled. On the first load it is null, so
        // the controller's first setting is used, and failing that the first one in the list.
        val keep = selectedIds.sourceId ?: controller.getFirstSettingSource()?.id?.idString
        refreshSettings()
        setSelectedId(keep ?: getSettingSources().firstOrNull()?.id?.idString)
    }

    override fun getSettingSources(): List<CMotionSyncSettingSource> = controller.getSettingSources()

    override fun refreshSettings() {
        // Replaces every combo item; callers set the selection afterwards through setSelectedId,
        // updateUI or selectComboItemById.
        settingCombo.model = (CComboBox.ItemModel(getSettingSources().map { MotionSyncComboItem(it.id.idString, it.name) }))
    }

    override fun setSettingSources(sources: List<CMotionSyncSettingSource>) {
        // The counter is raised only while sources are cleared and loaded. isSuppressed is true
        // during that and false again by the time reload runs.
        suppressed {
            controller.clearSettingSources()
            controller.loadSettingSources(sources)
        }
        reload()
    }

    override fun save() {
        // With no setting selected nothing is added, but the settings are still marked modified
        // and saved.
        currentSetting?.let { controller.addOrUpdateSettingSource(it) }
        controller.markSettingsModified()
        controller.saveSettings()
    }

    /** 選んだプリセットの対応表を現在の設定に写す (アンドゥできる) */
    private fun applyPreset(presetId: String) {
        val setting = currentSetting ?: return
        val preset = presetManager.getPresetById(presetId) ?: return
        // Undo state is recorded before the mapping and preset id change, so undo can return the
        // setting to its earlier form.
        undoRecorder.recordUndos()
        setting.mapping = preset.mapping.deepCopy(CopyParam(CopyParam.CopyMode.DUPLICATE))
        // Storing the id on the setting makes the preset combo's handler ignore a later choice of
        // the same preset.
        setting.presetId = presetId
        selectedIds.presetId = presetId
        save()
        updateUI()
    }

    /** [preset] の対応表で新しい設定を作ってモデルに加え、それを選ぶ (アンドゥできる) */
    fun addSetting(preset: MotionSyncPreset) {
        undoRecorder.recordUndos()
        // The new id is derived from the ids already in use, and it also serves as the setting's
        // name.
        val id = MotionSyncUIHelper.resolveSettingId(getSettingSources().map { it.id.idString })
        val setting = CMotionSyncSettingSource(CMotionSyncSettingId(id), id)
        setting.mapping = preset.mapping.deepCopy(CopyParam(CopyParam.CopyMode.DUPLICATE))
        setting.presetId = preset.id.idString
        controller.addOrUpdateSettingSource(setting)
        // The combo is refilled before setSelectedId, so the new setting has an entry that
        // updateUI can select.
        refreshSettings()
        setSelectedId(id)
        save()
    }

    /** コンボと設定タブを現在の設定に合わせる */
    fun updateUI() {
        MotionSyncUIHelper.selectComboItemById(settingCombo, selectedIds.sourceId)
        val setting = currentSetting
        // With no setting, typeId becomes null, and the preset list comes out empty.
        selectedIds.typeId = setting?.mapping?.syncType?.name
        val presets = setting?.let { presetManager.getPresetListByType(it.mapping.syncType) }.orEmpty()
        presetCombo.model = (CComboBox.ItemModel(presets.map { MotionSyncComboItem(it.id.idString, it.name) }))
        MotionSyncUIHelper.selectComboItemById(presetCombo, setting?.presetId)
        tabbedSettingPane.updateMappingPaneUI()
        settingsPanel.applySetting(bakeSetting)
    }

    fun updateSelectedIndex(index: Int) {
        modelTrackIndex = index
        // Only the model index updates trackIds here; for sound, selectSoundTrack sets
        // trackIds.soundTrackId and updateSoundTrackIndex does not.
        trackIds.modelTrackId = selectedTrack?.guid?.toString()
    }

    fun updateSoundTrackIndex(index: Int) {
        soundTrackIndex = index
    }

    /** 音声トラックのコンボを選ばれている音声トラックに合わせる */
    fun updateSoundTrack() {
        MotionSyncUIHelper.selectComboItemById(soundTrackCombo, selectedSoundTrack?.guid?.toString())
    }

    inner class TrackSelection {
        fun selectModelTrack(index: Int) {
            MotionSyncUIHelper.selectComboItemById(modelTrackCombo, modelTracks.getOrNull(index)?.guid?.toString())
            updateSelectedIndex(index)
        }

        fun selectSoundTrack(index: Int) {
            updateSoundTrackIndex(index)
            trackIds.soundTrackId = selectedSoundTrack?.guid?.toString()
        }
    }

    inner class ComboSelectPublisher {
        /**
         * presetPanel is the PresetSelection below, so published ids end in setSelectedId through
         * applySelection.
         */
        fun publish(ids: SelectedIdsOfComboBox) = presetPanel.applySelection(ids)
    }

    /** 設定とプリセットのコンボへの選択IDの反映 */
    private inner class PresetSelection : ComboSelectionSink {
        override fun applySelectedIds(ids: SelectedIdsOfComboBox) {
            // Unlike setSelectedId, this takes every id, the preset id included, from ids. The
            // controller then selects ids.sourceId and the combos are rebuilt.
            selectedIds.reinit(ids, CopyParam.backupParam)
            controller.selectSettingSource(ids.sourceId)
            refreshSettings()
            updateUI()
        }

        override fun applySelection(ids: SelectedIdsOfComboBox) {
            // 編集された設定はプリセットから外れる
            if (ids.presetId == null) currentSetting?.presetId = null
            selectedIds.audioId = ids.audioId
            // setSelectedId reads presetId back from the setting, so a cleared preset also ends as
            // null in selectedIds. With no source id in ids, the current id is kept, then the
            // first setting; for example, null with current "A" reselects "A".
            setSelectedId(ids.sourceId ?: selectedIds.sourceId ?: getSettingSources().firstOrNull()?.id?.idString)
        }

        override fun refreshSelection(ids: SelectedIdsOfComboBox) {
            // Refills and selects the combos only; the controller's selection, selectedIds and the
            // tabs stay as they are.
            refreshSettings()
            MotionSyncUIHelper.selectComboItemById(settingCombo, ids.sourceId)
            MotionSyncUIHelper.selectComboItemById(presetCombo, currentSetting?.presetId)
        }
    }

    companion object {
        /**
         * Kept in the companion, so it counts across all panels at once, and nested suppressed
         * calls add up.
         */
        private var suppressCount = 0

        /** パネルが設定を読み込んでいる間は、設定の補正の通知を出さない */
        fun isSuppressed(): Boolean = suppressCount > 0

        private fun <T> suppressed(block: () -> T): T {
            suppressCount++
            try {
                return block()
            } finally {
                suppressCount--
            }
        }
    }
}
