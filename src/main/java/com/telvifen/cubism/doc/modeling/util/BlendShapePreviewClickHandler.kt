/*
 * Handles a click on the multi-paste dialog button by opening MultiPasteDialog with the setting's
 * default copy and paste lists. The dialog previews live through the setting's preview, and after
 * the dialog closes the final blend map is previewed again.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.ui.event.ActionEventWrapper
import app.text.Messages

internal class BlendShapePreviewClickHandler(private val button: ModelingUtil_CopyAndPaste.BlendShapeSetting.MultiPasteDialogButton) : (ActionEventWrapper) -> Unit {
    override fun invoke(p1: ActionEventWrapper) {
        val options = MultiPasteOptions(
                button.setting.defaultCopyDataList, button.setting.defaultPasteTargetList, Messages.translate("CUB3-4070"),
                button.setting.optionSetting.showPreview, button.setting.optionSetting.showSelection, false, false, false,
                previewUpdate = { targetList, showPreview, shouldSelectTarget ->
                    button.setting.preview(button.setting.weight01, targetList, showPreview, shouldSelectTarget)
                })
        // When the dialog returns an empty map, the previous blendMap is kept.
        button.setting.blendMap = MultiPasteDialog.showDialog(options).ifEmpty { button.setting.blendMap }
        // The preview runs again with the stored map and the saved preview and selection options.
        button.setting.preview(button.setting.weight01, button.setting.blendMap, button.setting.optionSetting.showPreview, button.setting.optionSetting.showSelection)
    }
}
