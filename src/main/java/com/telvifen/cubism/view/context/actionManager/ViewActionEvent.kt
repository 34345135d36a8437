package com.telvifen.cubism.view.context.actionManager

/** The input event of a view as its actions and GUI entities get it: the same as [ActionContext]. */
typealias ViewActionEvent = ActionContext
