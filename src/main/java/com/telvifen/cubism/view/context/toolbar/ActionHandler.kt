package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.graphics3d.entity.GEntity

/**
 * Base toolbar handler whose default handleAction ignores every action; subclasses override to
 * react.
 */
open class ActionHandler(private val viewContext: CEViewContext) {

	open fun handleAction(action: ActionContext, entity: GEntity) {
		// Does nothing by default; subclasses react to the action.
	}
}
