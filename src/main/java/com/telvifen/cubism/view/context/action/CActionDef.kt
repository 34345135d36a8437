package com.telvifen.cubism.view.context.action

/** An action binding: the same as [ActionDefinition]. */
typealias CActionDef = ActionDefinition
