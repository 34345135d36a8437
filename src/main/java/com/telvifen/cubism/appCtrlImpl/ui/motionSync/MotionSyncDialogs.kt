/*
 * Opens the motion sync settings of the model in the current modeling view as an OK/Cancel window
 * around a MotionSyncPanel. show builds the controller, stops at its Cubism 5 check, and
 * preselects a setting that maps the given parameter. open then lays out the panel with buttons to
 * add a setting, list presets and save as a preset. The preset dialogs reach the panel through
 * this object: its listeners record undo state before an edit and save after it, and
 * currentSetting and settingSource read the panel's selection.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.controller.ModelingMotionSyncController
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.dialog.MotionSyncPresetDialog
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSource
import com.telvifen.cubism.doc.model.motionSync.MotionSyncPresetManager
import com.telvifen.cubism.doc.model.motionSync.SyncType
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.util.GuiUtils
import javax.swing.JOptionPane

/**
 * モーションシンクの設定ウィンドウ。[MotionSyncPanel] を載せたダイアログで、
 * プリセットの一覧と別名保存のダイアログ ([MotionSyncPresetDialog]) はここを通してパネルを操作する。
 */
class MotionSyncDialogs(val panel: MotionSyncPanel) {

    /** 設定の編集を始めるときに呼ばれる */
    fun interface EditStartListener {
        fun onEditStart(setting: CMotionSyncSettingSource)
    }

    /** 設定の編集を終えたときに呼ばれる */
    fun interface EditEndListener {
        fun onEditEnd(setting: CMotionSyncSettingSource)
    }

    /**
     * Created with the object, but it has no content until open sets it, so mainWindow hands out
     * an empty window before then.
     */
    private val window = OkCancelDialog(Messages.identity("モーションシンク"))

    fun presetManager(): MotionSyncPresetManager = panel.presetManager

    fun mainWindow(): CWindow = window

    /** 編集前のプリセットと選択をアンドゥに記録する */
    fun editStartListener() = EditStartListener { panel.undoRecorder.recordPresetAndSelectedIds(panel.selectedIds) }

    /** 編集した設定を保存する */
    fun editEndListener() = EditEndListener { panel.save() }

    /** 選ばれている設定 (選ばれていないときは呼ばない) */
    fun currentSetting(): CMotionSyncSettingSource = panel.currentSetting!!

    /** 選ばれている設定 (なければ null) */
    fun settingSource(): CMotionSyncSettingSource? = panel.currentSetting

    fun updateUI() = panel.updateUI()

    private fun open() {
        val addButton = CButton(Messages.identity("追加")).apply {
            addOnAction {
                // Lists every preset, grouped in the order of SyncType.values(); the chooser shows
                // only their names.
                val presets = SyncType.values().flatMap { presetManager().getPresetListByType(it) }
                val chosen = JOptionPane.showInputDialog(this@MotionSyncDialogs.window.dialog, Messages.identity("プリセット"), Messages.identity("追加"),
                    JOptionPane.QUESTION_MESSAGE, null, presets.map { it.name }.toTypedArray(), presets.firstOrNull()?.name)
                // The choice comes back as a name, so the first preset with that name is added. A
                // cancelled chooser gives null, which matches no name and adds nothing.
                presets.firstOrNull { it.name == chosen }?.let { panel.addSetting(it) }
            }
        }
        val listButton = CButton(Messages.identity("プリセット一覧")).apply {
            // Does nothing while no setting is selected; otherwise the list opens for the selected
            // setting's sync type.
            addOnAction { settingSource()?.let { MotionSyncPresetDialog.open(it.mapping.syncType.name, this@MotionSyncDialogs) } }
        }
        val saveAsButton = CButton(Messages.identity("プリセットとして保存")).apply {
            addOnAction { MotionSyncPresetDialog.showSaveAs(this@MotionSyncDialogs) }
        }
        val content = CVBox().apply {
            +panel.widget
            +CHBox().apply {
                +addButton
                +CSpacer()
                +listButton
                +saveAsButton
            }
            // The panel takes any extra height, and the button row keeps its own size.
            setVgrow(panel.widget, FillPolicy.ALWAYS)
            setPrefWidth(560)
            setPrefHeight(520)
        }
        window.setContent(content)
        // addSetting and applyPreset already save when they run; OK saves the selected setting
        // once more.
        window.setOnConfirm { panel.save() }
        window.pack()
        window.show()
    }

    companion object {
        /**
         * 現在のモデリングビューのモデルのモーションシンク設定を開く。
         * [parameter] を対応表に含む設定があれば、それを選んで開く。
         */
        fun show(parameter: CParameterSource?) {
            // Returns without showing anything unless the current view is a modeling view and a
            // main frame exists.
            val view = CEAppCtrl.getInstance().completePack.currentViewContext as? CEViewContext_ModelingView ?: return
            val frame = GuiUtils.getMainCFrame() ?: return
            val controller = ModelingMotionSyncController(view)
            // Cubism 5.0 より前のモデルには設定できない
            if (!controller.ensureCubism5Target(frame)) return
            val panel = MotionSyncPanel(controller)
            // Building the panel already selected a setting in its reload. This overrides that
            // choice with the first setting whose mapping lists the parameter's id, and leaves it
            // unchanged when no setting matches.
            val parameterId = parameter?.id?.idString
            controller.getSettingSources()
                .firstOrNull { s -> s.mapping.cubismParameters.any { it.parameterId == parameterId } }
                ?.let { panel.setSelectedId(it.id.idString) }
            MotionSyncDialogs(panel).open()
        }
    }
}
