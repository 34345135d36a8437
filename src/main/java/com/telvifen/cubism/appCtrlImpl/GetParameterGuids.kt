/*
 * Supplies a parameter palette's GUID list on demand by delegating each call to parameterGuids.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.view.palette.parameter.ParameterPalette
import com.telvifen.type.CParameterGuid

internal class GetParameterGuids(
    private val palette: ParameterPalette,
) : () -> List<CParameterGuid> {
    override fun invoke(): List<CParameterGuid> = palette.parameterGuids()
}
