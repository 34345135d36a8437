/*
 * Maps a parameter source to its name, which the type allows to be null.
 */
package com.telvifen.cubism.view.dialog

import com.telvifen.cubism.doc.model.param.CParameterSource

internal object SourceNameMapper : (CParameterSource) -> String? {
    override fun invoke(parameterSource: CParameterSource): String? {
        return parameterSource.getName()
    }
}
