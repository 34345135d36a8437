/*
 * Click handler that recovers the controller extension and refreshes the inspector tree; invoke
 * forwards to onClick so the object works as a function.
 */
package com.telvifen.cubism.doc.model.extension.controller

import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper

internal class ControllerRecoverAction( private val extension : CControllerExtension, private val selector : TreeSelector
) : (ActionEventWrapper) -> Unit {
	fun onClick( e : ActionEventWrapper) {
		extension.recover()
		selector.update()
	}

	override fun invoke(p1: ActionEventWrapper) {
		onClick(p1)
	}
}
