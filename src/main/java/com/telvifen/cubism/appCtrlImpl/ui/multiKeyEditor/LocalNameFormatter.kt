/*
 * Produces a display label for a parameter-controllable source. It uses the local name when that
 * is non-null and non-empty, and otherwise falls back to the string form of its ID.
 */
package com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor

import com.telvifen.cubism.doc.model.ACParameterControllableSource

internal object LocalNameFormatter : (ACParameterControllableSource) -> CharSequence {
    override fun invoke(source: ACParameterControllableSource): CharSequence {
        val localName = source.localName
        return if (localName.isNullOrEmpty()) {
            source.id.idString
        } else {
            source.localName.toString()
        }
    }
}
