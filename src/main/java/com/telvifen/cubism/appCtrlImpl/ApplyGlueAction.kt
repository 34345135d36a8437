/*
 * Wraps the glue step as a function of an ActionCallback, so invoking an instance runs
 * ClippingMaskPool.applyGlue against the controller given at construction.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.affecter.glue.util.ClippingMaskPool
import com.telvifen.util.async.ActionCallback

internal class ApplyGlueAction(
    private val appCtrl: CEAppCtrl
) : (ActionCallback) -> Unit {
    override fun invoke(cb: ActionCallback) {
        applyGlue(cb)
    }

    fun applyGlue(cb: ActionCallback) {
        ClippingMaskPool.applyGlue(appCtrl)
    }

}
