package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.cubism.doc.model.param.CParameterSet

/** The form of an object at given parameter values. */
object FormCalculator {
    /**
     * The keyform of [grid] when [parameters] are on one of its keys (the form to edit), otherwise
     * a new form interpolated from the keyforms; null when the object has no keyform.
     */
    fun calcForm(grid: KeyformGridSource, parameters: CParameterSet): ACForm? {
        val owner = grid.owner
        // A keyform found on the grid is returned as it is, not copied, so an edit of the result
        // changes that keyform.
        grid.findKeyform(parameters)?.let { onGrid -> owner.findKeyForm(onGrid.keyformKey)?.let { return it } }
        // An object without keyforms gives null; otherwise the first keyform's copy() is the base
        // that is interpolated.
        val base = owner.keyforms.firstOrNull() ?: return null
        return base.copy().also { it.interpolate(grid, parameters) }
    }
}
