package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.cubism.doc.model.ACParameterControllableSource

/**
 * The list of objects chosen in an object list (see [ParameterListSyncDialog]).
 */
interface ParameterListModel {

    /** The chosen objects; the list can be changed in place. */
    fun parameters(): MutableList<ACParameterControllableSource>

    /** Shows the changed [parameters] in the list. */
    fun applyChanges()
}
