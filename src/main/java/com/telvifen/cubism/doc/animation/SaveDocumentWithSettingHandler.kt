/*
 * Action callback that saves the content to its current file, with the save option read from
 * application settings on each click.
 */
package com.telvifen.cubism.doc.animation

import com.telvifen.cubism.setting.AppSetting
import com.telvifen.ui.event.ActionEventWrapper

private class SaveDocumentWithSettingHandler(private val content: CAnimationFileContent) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        content.saveDocument(content.file, AppSetting.file.saveOption())
    }
}
