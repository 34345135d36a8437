package com.telvifen.cubism.view.palette.parameter.dialog

import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.window.CWindow

/**
 * ランダムポーズ設定ダイアログの窓口: one [RandomPoseSettingDialog] per complete pack, made on its
 * first showing and shown again (refreshed) after that.
 */
object RandomPoseDialog {
    private val dialogs = HashMap<CECompletePack, RandomPoseSettingDialog>()

    /**
     * Shows the dialog of [pack] over [owner]; with [registerShortcut] the dialog takes the
     * shortcut keys of the main window.
     */
    fun show(pack: CECompletePack, owner: CWindow?, registerShortcut: Boolean) {
        // Built once per pack; later calls reuse it, so their owner and registerShortcut are
        // ignored.
        dialogs.getOrPut(pack) { RandomPoseSettingDialog(pack, owner, registerShortcut) }.show()
    }
}
