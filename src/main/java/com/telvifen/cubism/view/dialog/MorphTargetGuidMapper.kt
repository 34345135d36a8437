/*
 * Maps a key-form morph target to the parameter GUID it reports, which may be null.
 */
package com.telvifen.cubism.view.dialog

import com.telvifen.cubism.doc.model.morphTarget.KeyFormMorphTarget
import com.telvifen.type.CParameterGuid

internal object MorphTargetGuidMapper : (KeyFormMorphTarget) -> CParameterGuid? {
    override fun invoke(target: KeyFormMorphTarget): CParameterGuid? {
        return target.getParameterGuid()
    }
}
