/*
 * Builds the project-tree wrapper for a layer entry, picking the wrapper class from the entry's
 * runtime type.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.doc.resources.ACLayerEntry
import com.telvifen.cubism.doc.resources.CLayer
import com.telvifen.cubism.doc.resources.CLayerGroup
import com.telvifen.cubism.pack.CECompletePack

private fun createWrapper(
        ctrl: CECompletePack,
        entry: ACLayerEntry
): Any {
    // CLayerGroup is checked before CLayer, so an entry that is both gets a group wrapper.
    return when (entry) {
        is CLayerGroup -> {
            PJWrapper_CLayerGroup(ctrl, entry)
        }
        is CLayer -> {
            PJWrapper_CLayer(ctrl, entry)
        }
        else -> {
            // Any other entry type throws, with the entry and its class name in the message.
            throw UnsupportedOperationException("not implemented : ${entry} (${entry::class.java.simpleName})")
        }
    }

}

/**
 * Module-wide entry point; the result is typed Any, so callers must cast it.
 */
internal fun wrapEntry(
        ctrl: CECompletePack,
        content: ACLayerEntry
): Any = createWrapper(ctrl, content)
