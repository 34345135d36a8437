/*
 * Runs ModelUpdater on the model of each modeling view context held by the application singleton;
 * other view context types are left untouched.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.view.context.CEViewContext_ModelingView

internal object ModelingViewsUpdater : () -> Unit {
    override operator fun invoke() {
        for (pViewContext in CEAppCtrl.getInstance().allViewContext) {
            if (pViewContext is CEViewContext_ModelingView) {
                ModelUpdater.updateModel(pViewContext, pViewContext.model)
            }
        }
    }
}
