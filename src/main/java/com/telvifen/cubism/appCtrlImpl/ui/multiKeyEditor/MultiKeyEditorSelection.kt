package com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.affecter.glue.CGlueSource
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.util.UUOption

/**
 * What the multi-key editor edits: the objects selected in the editor and the parameters their
 * keyforms are bound to.
 */
object MultiKeyEditorSelection {
    val instance get() = this

    /**
     * The selected objects (glue left out) and the parameters of their keyforms, each once in the
     * order met; null, after telling the user, when no object is selected or none has keyforms.
     */
    fun collect(mode: CModelingEditMode_Main): Pair<List<ACParameterControllableSource>, List<CParameterSource>>? {
        // Glue is left out before the parameters are gathered, so its bindings never appear.
        val objects = mode.selector.selectedObjects.filterNot { it is CGlueSource }
        // distinct keeps first occurrences, so the order follows the objects, then each object's
        // bindings.
        val parameters = objects.flatMap { it.keyformGridSource.boundParameters }.distinct()
        // Also null when objects remain but none of them is bound to a parameter.
        if (objects.isEmpty() || parameters.isEmpty()) {
            UUOption.instance.showInformationOnFrame(Messages.translate("CUB3-1421"))
            return null
        }
        return objects to parameters
    }
}
