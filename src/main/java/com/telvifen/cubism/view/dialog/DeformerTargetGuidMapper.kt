/*
 * Maps a parameter-controllable source to its target deformer GUID and returns it untyped as Any?.
 */
package com.telvifen.cubism.view.dialog

import com.telvifen.cubism.doc.model.ACParameterControllableSource

internal object DeformerTargetGuidMapper : (ACParameterControllableSource) -> Any? {
    override operator fun invoke(source: ACParameterControllableSource): Any? {
        return source.getTargetDeformerGuid()
    }
}
