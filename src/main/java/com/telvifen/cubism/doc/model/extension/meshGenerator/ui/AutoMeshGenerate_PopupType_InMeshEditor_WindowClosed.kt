/*
 * Hides the dialog of AutoMeshGenerate_PopupType_InMeshEditor; the incoming window event itself is
 * ignored.
 */
package com.telvifen.cubism.doc.model.extension.meshGenerator.ui

import com.telvifen.ui.window.WindowEvent2

internal val meshEditor_AutoGenerateMesh_OnWindowClosed = { e: WindowEvent2 ->
    with(AutoMeshGenerate_PopupType_InMeshEditor) {
        dialog.isVisible = (false)
    }
    Unit
}
