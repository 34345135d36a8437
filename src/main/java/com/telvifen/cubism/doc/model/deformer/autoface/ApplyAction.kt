/*
 * Confirms the auto-face dialog in a fixed order. It runs AutoFaceDialog.beforeApply, then passes
 * each combo box's chosen pool value and the preset map to TreeItem.execute. It then disposes the
 * window, refreshes the view through SideResolver and reports true.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.window.AppDialog

internal class ApplyAction(private val pack: CECompletePack,
                          private val model: CModel,
                          private val main: CModelingEditMode_Main,
                          private val map: Map<ExtendedFacePart, AutoFaceDialog.MotionSyncPresetDialog>,
                          private val window: AppDialog) : () -> Boolean {
    override fun invoke(): Boolean {
        AutoFaceDialog.beforeApply()
        // Keys stay the combo boxes; a box with no selection maps to null.
        AutoFaceDialog.comboBoxes
                .mapValues { (it.value.selectedItem as AutoFaceDialog.ClippingMaskPool?)?.value }
                .let { treeMap -> TreeItem(pack, model, main, treeMap, map).execute() }
        window.dialog.dispose()
        SideResolver.updateView(pack, main)
        return true
    }
}
