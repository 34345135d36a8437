/*
 * Keeps at most one RandomPoseSettingDialog: show builds it on the first call and then reuses it,
 * ignoring new arguments, hide disposes it and clears the slot, and closeIfInvalid refreshes it or
 * hides it once it is no longer opened, its pack has no current document, or it has no model.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.window.CWindow
import com.telvifen.util.UiThreads

/**
 * パラメータダイアログを管理するクラス
 */
object ParameterDialogManager
{
    private var dialog: RandomPoseSettingDialog? = null

    fun show(pack: CECompletePack, v: CWindow?, isGroupMode: Boolean) {
        if (dialog == null) {
            dialog = RandomPoseSettingDialog(pack, v, isGroupMode).apply {
                setOnCloseListener {
                    // Hide runs on a later UI-thread turn, so disposal happens after the close
                    // callback returns.
                    UiThreads.invokeLater {
                        ParameterDialogManager.hide()
                    }
                }
            }
        }

        dialog?.show()
    }

    fun hide() {
        dialog?.dispose()
        dialog = null
    }

    fun closeIfInvalid()
    {
        dialog?.also { dialog ->
            if (!dialog.isOpened())
            {
                hide()
                return
            }

            dialog.refresh()

            if (dialog.pack.currentDoc == null ||
                dialog.hasNoModel()) {
                hide()
            }
        }
    }
}
