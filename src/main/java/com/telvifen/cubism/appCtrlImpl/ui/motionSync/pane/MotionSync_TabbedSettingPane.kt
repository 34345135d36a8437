/*
 * Builds the three tabs of the motion-sync settings: the audio-feature mapping table in a scroll
 * pane, post-processing rows taken from host.mainPanel, and baking controls taken from
 * host.settingsPanel. Those rows and controls belong to the two panels and are only placed here.
 * updateMappingPaneUI reads host.currentSetting again and pushes it into the table and the
 * post-processing rows.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync.pane

import app.text.Messages
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncContext
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.component.AudioFeatureTable
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CTabbedPane
import com.telvifen.ui.container.CVBox

/**
 * モーションシンク設定のタブ: 音声特徴とパラメータの対応表、後処理、焼き込みの設定
 */
class MotionSync_TabbedSettingPane(private val host: MotionSyncContext) : CTabbedPane() {

    /** 音声特徴の対応表 */
    val mappingTable = AudioFeatureTable(host)

    init {
        addTab(CScrollPane(mappingTable.getTable()), Messages.identity("マッピング"))
        val postProc = host.mainPanel
        addTab(CVBox().apply {
            setMarginInt(8)
            +postProc.getBlendRow()
            +postProc.getSmoothRow()
            +postProc.getSampleRateRow()
        }, Messages.identity("後処理"))
        val bake = host.settingsPanel
        addTab(CVBox().apply {
            setMarginInt(8)
            +bake.audioLevelControl
            +bake.makeCurveButton
            +bake.linearButton
            +bake.adjustTracksCheckBox
        }, Messages.identity("焼き込み"))
    }

    /**
     * 現在の設定の対応表を表示し直す
     */
    fun updateMappingPaneUI() {
        // With no current setting, both calls receive null for the mapping and for the
        // post-processing setting.
        mappingTable.refresh(host.currentSetting?.mapping)
        host.mainPanel.applyPostProcSetting(host.currentSetting?.postProcSetting)
    }
}
