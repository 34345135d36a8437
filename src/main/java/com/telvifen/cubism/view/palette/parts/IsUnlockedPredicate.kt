/*
 * Predicate that negates a source's locked flag, so it is true only for unlocked sources.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.doc.model.ACParameterControllableSource

internal object IsUnlockedPredicate : (ACParameterControllableSource) -> Boolean {
    override fun invoke(p: ACParameterControllableSource): Boolean {
        return !p.isLocked()
    }
}
