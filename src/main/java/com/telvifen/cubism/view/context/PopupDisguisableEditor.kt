package com.telvifen.cubism.view.context

import com.telvifen.ui.dock.CPaletteId

/** Brings up the inspector, where the selected parts and drawables are edited. */
object PopupDisguisableEditor {
    fun popup(view: CEViewContext) {
        val dock = view.completePack.mainFrameCtrl.dockManager
        // The inspector palette is made visible before it is refreshed.
        dock.setPaletteVisible(CPaletteId("Inspector"), true)
        view.completePack.updateManager.updateInspector()
    }
}
