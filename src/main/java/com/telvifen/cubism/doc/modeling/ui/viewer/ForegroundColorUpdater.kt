/*
 * Colors the scene combo box with the alert color when the selected scene's motion does not match
 * the viewer's physics FPS, and with the normal color otherwise.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.ui.CWidget
import com.telvifen.ui.control.CComboBox

internal class ForegroundColorUpdater(
    private val comboBox: CComboBox<ViewerUI_Main.SceneItem>,
    private val viewerMain: ViewerUI_Main
) : (CWidget) -> Unit {
    override fun invoke(itemData: CWidget) {
        val fragment = comboBox.selectedItem?.motion()
        var isMatching = false
        viewerMain.viewerData.physicsFps?.let {
            // A null motion gives null, not false, so a missing motion or FPS keeps the normal
            // color.
            isMatching = fragment?.matches(it) == false
        }
        comboBox.forgroundColor = if (isMatching) {
            ViewerUI_Main.alert()

        } else {
            ViewerUI_Main.normal()
        }
    }
}
