package com.telvifen.cubism.view.context.actionManager

/** The action context of the modeling views: the same as [ActionFormLookup]. */
typealias ModelingActionContext = ActionFormLookup
