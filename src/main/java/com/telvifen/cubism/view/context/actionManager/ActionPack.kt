package com.telvifen.cubism.view.context.actionManager

/** The action context of the editor views: the same as [SelectionGroupAction]. */
typealias ActionPack = SelectionGroupAction
