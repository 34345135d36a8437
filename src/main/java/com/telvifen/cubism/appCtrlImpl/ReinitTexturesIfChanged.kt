/*
 * On a UI event, reinitializes model texture input when the event passes isUsableOrActive, and
 * rebuilds model instances when updateInstances is set.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.undo.isUsableOrActive
import jp.lanlanex.ui.event.UiEvent

internal class ReinitTexturesIfChanged(
    private val document: CModelingDocument,
    private val updateInstances: Boolean,
) : (UiEvent?) -> Unit {
    override fun invoke(uiEvent: UiEvent?) {
        try {
            // A null event skips the texture step but not the instance update.
            if (uiEvent != null && isUsableOrActive(uiEvent)) {
                document.modelSource.textureManager.reinitModelTextureInput()
            }

            if (updateInstances) {
                document.modelSource.updateModelInstances()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
