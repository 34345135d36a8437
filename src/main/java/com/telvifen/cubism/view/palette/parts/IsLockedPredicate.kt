/*
 * Predicate that returns a source's locked flag unchanged, for filtering or testing locked
 * sources.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.doc.model.ACParameterControllableSource

internal object IsLockedPredicate : (ACParameterControllableSource) -> Boolean {
    override fun invoke(p: ACParameterControllableSource): Boolean {
        return p.isLocked()
    }
}
