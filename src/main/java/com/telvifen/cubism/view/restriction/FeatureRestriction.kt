package com.telvifen.cubism.view.restriction

import com.telvifen.cubism.view.check.ViewStateGate

/**
 * The features of the views that the licence in use may restrict (the view tools of the modeling
 * toolbar: solo, snapshots); they follow the [ViewStateGate].
 */
object FeatureRestriction {
    /** The view tools of the modeling toolbar. */
    fun viewTools(): ViewStateGate.State = ViewStateGate.state()

    /**
     * Whether a state restricts is decided wholly by ViewStateGate; this object adds no rule of
     * its own.
     */
    fun isRestricted(state: ViewStateGate.State): Boolean = ViewStateGate.isBlocked(state)
}
