/*
 * Handler for an insert-type selection that writes the chosen type into every value of the layout
 * settings holder. The writes are wrapped in the inspector's begin-edit and change events.
 */
package com.telvifen.cubism.doc.modeling.editor

import com.telvifen.cubism.doc.modeling.editor.Editor_Texture.LayoutSettingsHolder
import com.telvifen.cubism.doc.modeling.editor.Editor_Texture.TextureAtlasAutoInsertType
import com.telvifen.ui.event.AdjustmentPhase

/**
 * Applies the selected insert type to all layout settings.
 */
internal class InsertTypeChangeHandler(
    private val settings: LayoutSettingsHolder
) : (TextureAtlasAutoInsertType?) -> Unit {

    override fun invoke(p1: TextureAtlasAutoInsertType?) {
        // A null selection changes nothing and fires no events.
        if (p1 == null) {
            return
        }

        // The begin event precedes the writes so the inspector sees them as one direct update.
        settings.inspector.fireBeginEditEventOfInspectableObject(AdjustmentPhase.UPDATED_DIRECTLY)

        settings.values.forEach {
            it.insertType = p1
        }

        settings.inspector.fireChangeEventOfInspectableObject(AdjustmentPhase.UPDATED_DIRECTLY)
    }

}
