/*
 * Shows a modal dialog with the bake controls for one motion sync setting of a model track's
 * model, and returns the bake settings when confirmed. TrackController gives the shared base
 * controller that track's model and a view context that can be replaced. The dialog keeps its own
 * current setting and does not rely on the controller's selection. With no setting or preset
 * combos, every selection, reload and refresh comes down to
 * settingsPanel.applySetting(bakeSetting). Nothing appears until showDialog is called, and the
 * flags reach the configuration only on confirm.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync.bake

import app.text.Messages
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncContext
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.component.ComboSelectionSink
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.component.MotionSyncBakeSettingPanel
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.component.PostProcSettingPane
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.controller.MotionSyncControllerBase
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.controller.MotionSyncUndoRecorder
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.MotionSyncBakeSetting
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.SelectedIdsOfComboBox
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.pane.MotionSync_TabbedSettingPane
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSource
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.window.ModalDialog
import com.telvifen.undo.ACUndoable

/**
 * 焼き込みの設定ダイアログ: the bake settings panel ([MotionSyncBakeSettingPanel]) for the motion sync
 * setting [setting] of the model of the model track [track] of the scene shown in [view].
 */
class MotionSyncBakeDialog private constructor(
    private val controller: TrackController,
    setting: CMotionSyncSettingSource
) : MotionSyncContext(controller) {

    /**
     * Public entry point; it wraps track and view in a TrackController.
     */
    constructor(track: CMvTrack_Live2DModel_Source, view: CEViewContext, setting: CMotionSyncSettingSource) :
            this(TrackController(track, view), setting)

    /** The motion sync of the model of a model track, seen from the view of its scene. */
    private class TrackController(private val track: CMvTrack_Live2DModel_Source, private var view: CEViewContext) : MotionSyncControllerBase() {
        override fun getModelSource(): CModelSource = track.model

        override fun getViewContext(): CEViewContext = view

        // The view can be replaced after construction, and getViewContext always returns the
        // latest one.
        override fun setViewContext(newValue: CEViewContext) {
            view = newValue
        }
    }

    /**
     * Starts as the setting given and is replaced by setSelectedId. It becomes null when an id
     * matches no setting of the model.
     */
    private var current: CMotionSyncSettingSource? = setting

    override val motionSyncSetting: CMotionSyncSettingSource? get() = current
    override val currentSetting: CMotionSyncSettingSource? get() = current
    override val bakeSetting: MotionSyncBakeSetting get() = controller.bakeSetting
    override val presetManager get() = controller.presetManager
    override val selectedName: String get() = current?.name ?: ""
    override val undoable: ACUndoable get() = modelSource.handler.undoStack()
    /**
     * Filled from the setting given, with the last id left null.
     */
    override val selectedIds = SelectedIdsOfComboBox(setting.id.idString, setting.mapping.syncType.name, setting.presetId, null)
    override val switchMap = MotionSyncUndoRecorder(this)
    override val mainPanel: PostProcSettingPane by lazy { PostProcSettingPane(this, switchMap) }
    override val settingsPanel: MotionSyncBakeSettingPanel by lazy { MotionSyncBakeSettingPanel(this, switchMap) }
    override val tabbedSettingPane: MotionSync_TabbedSettingPane by lazy { MotionSync_TabbedSettingPane(this) }

    /** The dialog has no combos: a selection asked for selects the setting. */
    override val presetPanel: ComboSelectionSink = object : ComboSelectionSink {
        override fun applySelectedIds(ids: SelectedIdsOfComboBox) = setSelectedId(ids.sourceId)
        // With no source id in ids, the setting already selected is selected again.
        override fun applySelection(ids: SelectedIdsOfComboBox) = setSelectedId(ids.sourceId ?: selectedIds.sourceId)
        override fun refreshSelection(ids: SelectedIdsOfComboBox) = refreshSettings()
    }

    /**
     * Must stay below the property declarations. onInitialized reloads through settingsPanel,
     * whose lazy creation passes switchMap, so current, selectedIds and switchMap must already be
     * set.
     */
    init {
        onInitialized()
    }

    override fun onInitialized() = reload()

    override fun findSettingName(selectedId: String?): String? = getSettingSources().firstOrNull { it.id.idString == selectedId }?.name

    override fun setSelectedId(id: String?) {
        // Looks the id up among the model's own settings, so an id that is not found clears the
        // current setting.
        current = getSettingSources().firstOrNull { it.id.idString == id }
        selectedIds.sourceId = current?.id?.idString
        reload()
    }

    /** The controls show the bake settings again. */
    override fun reload() = settingsPanel.applySetting(bakeSetting)

    override fun refreshSettings() = reload()

    override fun getSettingSources(): List<CMotionSyncSettingSource> = modelSource.motionSyncSettingSourceSet.sources

    override fun setSettingSources(sources: List<CMotionSyncSettingSource>) {
        // Replaces the model's settings completely: removeAll first, then every source in list
        // order.
        modelSource.motionSyncSettingSourceSet.removeAll()
        sources.forEach { modelSource.motionSyncSettingSourceSet.loadItem(it) }
        reload()
    }

    /** The flags chosen are kept for the next bake. */
    override fun save() = bakeSetting.saveToConfig()

    /** Shows the panel; returns the bake settings chosen, kept for the next bake, or null when cancelled. */
    fun showDialog(): MotionSyncBakeSetting? {
        val dialog = ModalDialog(Messages.identity("モーションシンクの焼き込み"))
        dialog.setContent(CVBox().apply {
            setMarginInt(8)
            +settingsPanel.audioLevelControl
            +settingsPanel.makeCurveButton
            +settingsPanel.linearButton
            +settingsPanel.adjustTracksCheckBox
        })
        dialog.pack()
        // Cancel returns null before save runs, so the configuration keeps the flags it had. On
        // confirm, the flags are saved and then the controller's bakeSetting is returned.
        if (!dialog.showModal()) return null
        save()
        return bakeSetting
    }
}
