/*
 * Turns a parameter-controllable source into its ID text by reading the idString of its id.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.cubism.doc.model.ACParameterControllableSource

internal object ParameterIdMapper {
    fun toIdString(source: ACParameterControllableSource): CharSequence =
        source.id.idString
}
