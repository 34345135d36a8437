/*
 * Stops polling on the dialog's panel; throws if the panel is null when called.
 */
package com.telvifen.cubism.doc.model.extension.meshGenerator.ui

import com.telvifen.ui.window.WindowEvent2

internal val generate_OnWindowClosed = { e: WindowEvent2 ->
    with(AutoMeshGenerate_DialogType.panel!!) {
        stopPolling()
    }
    Unit
}
