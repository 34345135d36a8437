/*
 * Builds a source's display label from translated pieces around its local name, or around its ID
 * string when no local name is set.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import app.text.Messages

class ParameterLabelFormatter(private val flag: Boolean, private val list: List<ACParameterControllableSource>) :
    (ACParameterControllableSource) -> CharSequence {
    override fun invoke(param: ACParameterControllableSource): CharSequence {
        val name = param.localName ?: param.id.idString
        var label = Messages.translate("CUB3-0080") + Messages
            .translate("CUB3-2631") + name + Messages
            .translate("CUB3-2632")
        // When flag is false, every part gets the suffix. When it is true, only a part that is an
        // ancestor of some entry in the list gets it.
        val append = if (!flag) true else list.any { param in it.allParents }

        if (param is CPartSource && append) {
            label += Messages.translate("CUB3-2633")
        }

        return label
    }
}
