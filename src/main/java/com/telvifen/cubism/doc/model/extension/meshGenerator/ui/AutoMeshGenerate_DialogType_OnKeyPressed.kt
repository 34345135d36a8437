/*
 * Hands any key event straight to AutoMeshGenerate_DialogType.onKeyEvent and returns whatever it
 * returns.
 */
package com.telvifen.cubism.doc.model.extension.meshGenerator.ui

import com.telvifen.ui.event.CKeyEvent

val generate_OnKeyPressed = { evt: CKeyEvent ->
    AutoMeshGenerate_DialogType.onKeyEvent(evt)
}
