/*
 * Predicate that is true for a source whose isVisible() reports false, that is, a hidden one.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.doc.model.ACParameterControllableSource

internal object IsHiddenPredicate : (ACParameterControllableSource) -> Boolean {
    override fun invoke(part: ACParameterControllableSource): Boolean {
        return !part.isVisible()
    }
}
