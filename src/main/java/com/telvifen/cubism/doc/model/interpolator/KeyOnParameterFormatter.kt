/*
 * Renders a key-on parameter as its bound parameter's name, a colon, then its value.
 */
package com.telvifen.cubism.doc.model.interpolator

internal object KeyOnParameterFormatter {
    fun format(parameter: KeyOnParameter): CharSequence {
        return "${parameter.binding.parameter.name} : ${parameter.value}"
    }
}
