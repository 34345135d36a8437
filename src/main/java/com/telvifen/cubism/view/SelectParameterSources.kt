/*
 * Shows a hint built from three translated messages, the last formatted with the target version.
 * It then replaces the contents of the edit mode's selector with each parameter's source and syncs
 * the selection.
 */
package com.telvifen.cubism.view

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.cubism.view.context.guiEntity.GButtonEntity
import com.telvifen.util.UUOption

object SelectParameterSources {
    /**
     * メッセージを表示してから parameters のソースを選択し直す
     */
    fun selectParameterSources(
        doc: ModelingSelectionState,
        parameters: List<ACParameterControllable>,
        panel: GButtonEntity
    ) {
        val message = StringBuilder()
            .append(Messages.translate("CUB3-4274"))
            .append(Messages.translate("CUB3-4275"))
            .append(String.format(Messages.translate("CUB3-4356"),AppContext.Info.Current.getTargetVersion()))
            .toString()
        // The hint is shown with its checkbox visible and unchecked, before any selection change
        // happens.
        UUOption.showHint(message, Messages.translate("CUBI-0003"), "UnintendedBlendModeVisualize_Dialog", checkBoxVisible = true, isSelected = false)
        val modelingEditMode = doc.editMode

        // With no edit mode the selector is null, so clearing and adding are skipped, but the
        // update below is still requested.
        val selector = modelingEditMode?.selector
        selector?.clearSelection()

        // parameters を選択する
        for (param in parameters) {
            selector?.addSelected(param.source)
        }

        doc.viewContext?.completePack?.updateManager?.updateSelectionBySelectorSelected(forceAsync = true)
    }
}
