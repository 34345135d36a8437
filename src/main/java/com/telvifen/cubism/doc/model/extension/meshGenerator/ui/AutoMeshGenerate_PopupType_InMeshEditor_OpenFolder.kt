/*
 * Opens the directory holding the auto-mesh file in the system file manager, and skips silently
 * when the file has no parent directory or the directory does not exist.
 */
package com.telvifen.cubism.doc.model.extension.meshGenerator.ui

import com.telvifen.cubism.CubismApp
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.ResourceUtils

/**
 * フォルダを開くボタンの動作
 */
internal val meshEditor_Generate_OnOpenFolderButtonPressed =
    { _: ActionEventWrapper ->
        val source = CubismApp.autoMeshFile().parentFile
        if (source != null) {
            if (source.exists()) {
                ResourceUtils.revealInFileManager(source)
            }
        }
    }
