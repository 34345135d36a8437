/*
 * Holds one shared set of line-pick settings and targets and shows them in a single modeless
 * dialog. The object builds its SharedData once, exposes its param and pickTarget, and passes that
 * same instance to every panel it creates, so the panels and other callers all edit one state. The
 * setters write region IDs into the shared PickTargetInfo and then refresh the inspectors of the
 * most recently created panel, if there is one. show builds the dialog on first use, replaces its
 * content with a new panel on each call, and then sizes and places the dialog.
 */
package com.telvifen.cubism.doc.modeling.ui.artPath

import app.text.Messages
import com.telvifen.cubism.doc.model.drawable.artMesh.imageUtil.LineInfoPickParam
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.util.GuiUtils

import java.awt.Dialog

/**
 *  描画用のArtPathBrushの元となるArtMeshを選択するためのダイアログ設定
 */
object ArtPathLinePicker {

    /** 共有データ */
    private val sharedData = SharedData(LineInfoPickParam.defaultParam(), LineInfoPickParam.Preset.Mode.LineOnly, PickTargetInfo())

    /** 線画選択情報を保存するためのデータ */
    val pickParam = sharedData.param

    /** 処理対象の情報 */
    val pickTarget = sharedData.pickTarget

    /**
     * 処理対象の領域情報を保存する。
     */
    fun setRegionArtMeshIds(ids: String) {
        sharedData.pickTarget.regionArtMeshIdNames = ids
        refreshInspectors()
    }

    /**
     * 処理対象の領域情報を " , " 区切りで連結して保存する。
     */
    fun setRegionArtMeshIdList(ids: ArrayList<String>) {
        // Puts " , " only between items, so [a, b, c] gives "a , b , c", and an empty list stores
        // an empty string.
        var targets = ""
        ids.withIndex().forEach() {
            targets += it.value
            if (it.index != ids.size - 1) {
                targets += " , "
            }
        }
        sharedData.pickTarget.regionArtMeshIdNames = targets
        refreshInspectors()
    }

    private var linePickPanel: ArtPathLineInfoPickPanel? = null
    /**
     * Only the panel from the last createPanel call is refreshed, and before any panel exists
     * these calls do nothing.
     */
    private fun refreshInspectors() {
        linePickPanel?.insp_line?.updateInspector()
        linePickPanel?.insp_region?.updateInspector()
        linePickPanel?.insp_param?.updateInspector()
    }

    fun createPanel(pack: CECompletePack): ArtPathLineInfoPickPanel? {
        linePickPanel = ArtPathLineInfoPickPanel(pack, sharedData)
        return linePickPanel
    }

    private var dialog: CDialog? = null

    /** ダイアログを表示する */
    fun show(pack: CECompletePack) {
        ensureDialog(pack)
        assert(dialog != null)
        assert(linePickPanel != null)

        val d = dialog!!

        d.pack()
        GuiUtils.bringWindowsToFront(d)
        WindowShowHelper.showAtBounds(d, BoundsKeyManager.BoundsKey.ArtPathLineInfoPickSettingManager)
    }

    fun hide() {
        dialog?.hide()
    }

    private fun ensureDialog(pack: CECompletePack) {
        if (dialog == null) {
            dialog = CDialog(
                    GuiUtils.getCFrame() as CWindow,
                    Messages.instance.translate("CUB3-2296")
            )
            pack.setupModelessDialogShortcut(dialog!!)
        }

        val d: CDialog = dialog!!
        d.getJDialog().setModalityType(Dialog.ModalityType.MODELESS)
        // Each call builds a new panel, and that panel also becomes the one refreshInspectors
        // updates.
        d.setContentPane(createPanel(pack))
    }

    /**
     * 線画選択情報共有データ
     */
    data class SharedData(
            /** 処理対象の範囲設定のパラメータ */
            val param: LineInfoPickParam,

            /** 現在のPickType */
            var pickType: LineInfoPickParam.Preset.Mode,

            /** 処理対象の情報 */
            val pickTarget: PickTargetInfo
    )
}
