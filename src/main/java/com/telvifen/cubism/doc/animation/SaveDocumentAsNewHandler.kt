/*
 * Action callback that saves the content with a null file and the save option read from
 * application settings.
 */
package com.telvifen.cubism.doc.animation

import com.telvifen.cubism.setting.AppSetting
import com.telvifen.ui.event.ActionEventWrapper

private class SaveDocumentAsNewHandler(private val content: CAnimationFileContent) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        content.saveDocument(null, AppSetting.file.saveOption())
    }
}
