/*
 * Forwards every UI event, including null, to the editor host's dialog-closed hook without reading
 * it.
 */
package com.telvifen.cubism.view.dialog

import com.telvifen.cubism.doc.model.extension.rotate3d.EditorHost
import jp.lanlanex.ui.event.UiEvent

internal object DeformerSettingCloseListener : (UiEvent?) -> Unit {
    override fun invoke(event: UiEvent?) {
        EditorHost.instance.onDialogClosed()
    }
}
