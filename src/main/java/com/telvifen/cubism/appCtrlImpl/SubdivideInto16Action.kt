/*
 * Zero-argument action that calls CompletePackActions.subdivideInto16 on the controller's complete
 * pack, which is read again at each invocation.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.view.context.action.CompletePackActions

class SubdivideInto16Action(private val appCtrl: CEAppCtrl) : () -> Unit {

    fun subdivideInto16() { CompletePackActions.subdivideInto16(appCtrl.completePack) }

    override fun invoke() = subdivideInto16()
}
