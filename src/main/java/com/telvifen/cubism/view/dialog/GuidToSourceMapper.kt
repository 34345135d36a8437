/*
 * Turns a parameter GUID into its parameter source by looking it up in the set captured at
 * construction; the result type allows null.
 */
package com.telvifen.cubism.view.dialog

import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.CParameterSourceSet
import com.telvifen.type.CParameterGuid

internal class GuidToSourceMapper(private val sourceSet: CParameterSourceSet) :
    (CParameterGuid) -> CParameterSource? {
    override fun invoke(guid: CParameterGuid): CParameterSource? {
        return sourceSet.get(guid)
    }
}
