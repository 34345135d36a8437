/*
 * Click handler that binds the controller extension to the model shown in the current modeling
 * view; invoke forwards to onClick so the object can be passed as a function.
 */
package com.telvifen.cubism.doc.model.extension.controller

import app.text.Messages
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.util.UUOption

internal class ControllerBindAction(
	private val selector : TreeSelector,
	private val item	: CMenuItem,
	private val extension : CControllerExtension
) : (ActionEventWrapper) -> Unit {
	fun onClick( e : ActionEventWrapper) {
		// The selection must be a CECompletePack; any view context other than a modeling view
		// yields null and falls through to the message.
		val view = (selector.current!! as CECompletePack).currentViewContext as? CEViewContext_ModelingView
		val model = view?.getModel()
		if ( model != null ) {
			extension.bind( model )
			selector.update()
			return
		}
		UUOption.instance.showInformationOnFrame(Messages.instance.translate("CUB3-0959"))
	}

	override fun invoke(p1: ActionEventWrapper) {
		onClick(p1)
	}
}
