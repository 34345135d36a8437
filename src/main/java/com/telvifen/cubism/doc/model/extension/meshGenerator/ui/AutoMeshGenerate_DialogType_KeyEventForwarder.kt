/*
 * Forwards each key event unchanged to AutoMeshGenerate_DialogType's key handler.
 */
package com.telvifen.cubism.doc.model.extension.meshGenerator.ui

import com.telvifen.ui.event.CKeyEvent

internal val Generate_ForwardKeyEvent =
    { event: CKeyEvent ->
        AutoMeshGenerate_DialogType.onKeyEvent(event)
    }
