/*
 * Zero-argument action that calls CompletePackActions.subdivideInto9 on the controller's complete
 * pack, which is read again at each invocation.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.view.context.action.CompletePackActions

class SubdivideInto9Action(private val appCtrl: CEAppCtrl) : () -> Unit {

    fun subdivideInto9() { CompletePackActions.subdivideInto9(appCtrl.completePack) }

    override fun invoke() = subdivideInto9()
}
