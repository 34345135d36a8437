/*
 * Predicate object that keeps a parameter-controllable source only when its visibility flag is
 * true.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.doc.model.ACParameterControllableSource

object IsVisibleFilter : (ACParameterControllableSource) -> Boolean {
    override fun invoke(p1: ACParameterControllableSource): Boolean {
        return p1.isVisible
    }
}
